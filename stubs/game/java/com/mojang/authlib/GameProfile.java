/* Stand-in for the game (see README): not Mojang's or Fabric's code, only what Galtalio calls. */
package com.mojang.authlib;

import java.util.UUID;

/** Who a player logs in as. */
public record GameProfile(UUID id, String name) {
}
