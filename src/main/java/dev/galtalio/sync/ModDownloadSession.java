/*
 * Builds one FileState per unsatisfied requirement, marked MANUAL when it has no source.
 * beginAttempt picks the waiting or failed downloadable files, records their indices and sets
 * downloading. progress and result then update only those entries whose wanted matches the event,
 * skipping terminal ones. finishAttempt fails whatever is unfinished and ends the attempt. Every
 * public method is synchronized, so downloader callbacks and snapshot reads can interleave.
 */
package dev.galtalio.sync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Per-file ledger for one join-time download.
 *
 * <p>This class turns {@link ModDownloader.Progress} events, together with
 * {@link ModDownloader.Result}s, into immutable snapshots so a confirmation
 * dialog can show file-by-file state without understanding downloader
 * internals.</p>
 */
public final class ModDownloadSession {
	public enum State { WAITING, DOWNLOADING, VERIFYING, INSTALLING, INSTALLED, FAILED, MANUAL }

	public record FileState(SyncPlan.Requirement requirement, State state,
							long downloadedBytes, long totalBytes, String detail) {}

	private final List<FileState> files = new ArrayList<>();
	/**
	 * Indices into files taken by the current attempt; progress and result scan only these, and
	 * finishAttempt clears them.
	 */
	private final Set<Integer> active = new HashSet<>();
	private boolean downloading;

	public ModDownloadSession(SyncPlan plan) {
		for (SyncPlan.Requirement req : Objects.requireNonNull(plan).unsatisfied()) {
			boolean manual = req.source() == null;
			// The expected size comes from the source and falls back to the wanted size when that
			// is not positive. It becomes -1 when neither is known: a source size of 0 with a
			// wanted size of 2048 gives 2048, and both at 0 gives -1.
			long total = manual ? req.wanted().size() : req.source().size();
			if (total <= 0) total = req.wanted().size();
			files.add(new FileState(req, manual ? State.MANUAL : State.WAITING,
					0, total > 0 ? total : -1,
					manual ? "Not available from the mod indexes; install manually." : ""));
		}
	}

	public synchronized List<FileState> snapshots() { return List.copyOf(files); }

	/** Marks every downloadable file that is waiting or failed as part of
	 *  this attempt and returns a plan containing only those files. Returns
	 *  null while an attempt is active or when nothing is left to download. */
	public synchronized SyncPlan beginAttempt() {
		if (downloading) return null;
		List<SyncPlan.Requirement> pending = new ArrayList<>();
		for (int index = 0; index < files.size(); index++) {
			FileState file = files.get(index);
			// Since && binds tighter than ||, a file is skipped when it has no source or its state
			// is neither WAITING nor FAILED, so manual, installed and in-progress files stay out
			// of the attempt.
			if (file.requirement().source() == null
					|| file.state() != State.WAITING && file.state() != State.FAILED) continue;
			pending.add(file.requirement());
			active.add(index);
			// A retried file restarts from zero bytes with an empty detail but keeps its known
			// total.
			files.set(index, new FileState(file.requirement(), State.WAITING, 0,
					file.totalBytes(), ""));
		}
		if (pending.isEmpty()) return null;
		downloading = true;
		return SyncPlan.of(pending);
	}

	public synchronized void progress(ModDownloader.Progress event) {
		if (!downloading || event == null) return;
		for (int index : active) {
			FileState file = files.get(index);
			if (!file.requirement().wanted().equals(event.wanted()) || terminal(file.state())) continue;
			State next = switch (event.stage()) {
				case DOWNLOADING -> State.DOWNLOADING;
				case VERIFYING -> State.VERIFYING;
				case INSTALLING -> State.INSTALLING;
			};
			// States only move forward in enum order, so a late DOWNLOADING event after VERIFYING
			// is dropped; byte counts likewise never shrink.
			if (next.ordinal() < file.state().ordinal()) continue;
			long total = event.totalBytes() > 0 ? event.totalBytes() : file.totalBytes();
			files.set(index, new FileState(file.requirement(), next,
					Math.max(file.downloadedBytes(), Math.max(0, event.downloadedBytes())),
					total, ""));
		}
	}

	public synchronized void result(ModDownloader.Result event) {
		if (!downloading || event == null) return;
		for (int index : active) {
			FileState file = files.get(index);
			if (!file.requirement().wanted().equals(event.wanted()) || terminal(file.state())) continue;
			String detail = event.detail();
			if (detail == null || detail.isBlank()) {
				detail = event.installed() ? "Installed." : "Could not install this mod.";
			}
			files.set(index, new FileState(file.requirement(),
					event.installed() ? State.INSTALLED : State.FAILED,
					event.installed() ? Math.max(file.downloadedBytes(), file.totalBytes())
							: file.downloadedBytes(),
					file.totalBytes(), detail));
		}
	}

	public synchronized void finishAttempt(String unexpectedError) {
		String detail = unexpectedError == null || unexpectedError.isBlank()
				? "Download did not finish; try again." : unexpectedError;
		// Any file not yet terminal fails with the given error or a retry hint, and the finally
		// block ends the attempt even if the loop throws.
		try {
			for (int index : active) {
				FileState file = files.get(index);
				if (!terminal(file.state())) {
					files.set(index, new FileState(file.requirement(), State.FAILED,
							file.downloadedBytes(), file.totalBytes(), detail));
				}
			}
		} finally {
			active.clear();
			downloading = false;
		}
	}

	public synchronized boolean downloading() { return downloading; }
	public synchronized int installedCount() { return count(State.INSTALLED); }
	public synchronized int failedCount() { return count(State.FAILED); }
	public synchronized int manualCount() { return count(State.MANUAL); }
	/**
	 * Counts downloadable files that are not installed, including failed ones; manual files never
	 * count.
	 */
	public synchronized int remainingDownloadCount() {
		return (int) files.stream()
				.filter(file -> file.requirement().source() != null && file.state() != State.INSTALLED)
				.count();
	}

	private int count(State state) {
		int count = 0;
		for (FileState file : files) if (file.state() == state) count++;
		return count;
	}

	private static boolean terminal(State state) {
		return state == State.INSTALLED || state == State.FAILED || state == State.MANUAL;
	}
}
