/*
 * Runs FetchResourceTask and FetchMultibleResourceTask against the server and compares what they
 * deliver with the files under stubs/data/1. Result serves as both callback and preprocessor for
 * both tasks, and the test holds it strongly. run() blocks until the background work is done, then
 * idles the main looper so the result reaches the callback. The tests cover raw bytes, a
 * preprocessed value, a missing file, a throwing preprocessor, and the multi-file task's handling
 * of missing and duplicate entries.
 */
package se.obvonia.android.mobitime.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import se.obvonia.android.mobitime.tasks.FetchMultibleResourceTask.FileModel;
import se.obvonia.stubs.server.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class FetchResourceTaskTest {

	@Rule
	public final StandInServerRule server = new StandInServerRule();

	/** Callback and preprocessor of both tasks; the tasks hold them weakly, the test strongly. */
	static class Result implements FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess,
			FetchMultibleResourceTask.IOnDownloaded, FetchMultibleResourceTask.IOnPreProcess {
		Object success;
		/**
		 * error receives what onError is given; failure, when set, is what process throws.
		 */
		Exception error, failure;
		HashMap<FileModel, Object> map;
		/**
		 * Counts calls to process, including any that throw.
		 */
		int processed;

		public void onSuccess(Object result) { success = result; }
		public void onError(Exception e) { error = e; }
		public void onDownloaded(HashMap<FileModel, Object> map) { this.map = map; }
		public Object process(byte[] data) throws Exception {
			// The count goes up before the throw, so a failing call is counted too.
			processed++;
			if (failure != null) throw failure;
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** Waits for the background part, then runs onPostExecute on the main looper. */
	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		// get() returns once the background work has finished, or throws after 10 s; onPostExecute
		// is posted to the main looper, which the idle then runs.
		task.execute(params).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] file(String name) throws Exception {
		// The path is relative to the working directory the tests run in.
		return Files.readAllBytes(Paths.get("stubs/data/1", name));
	}

	@Test
	public void bytesOfTheRegionsFileReachOnSuccess() throws Exception {
		Result result = new Result();
		// Without a preprocessor, the downloaded bytes reach onSuccess unchanged.
		run(new FetchResourceTask(1, result, null), "gdpr.txt");
		assertNull(result.error);
		assertArrayEquals(file("gdpr.txt"), (byte[]) result.success);
	}

	@Test
	public void preprocessedValueReachesOnSuccess() throws Exception {
		Result result = new Result();
		run(new FetchResourceTask(1, result, result), "journeyterms.txt");
		assertEquals(new String(file("journeyterms.txt"), StandardCharsets.UTF_8), result.success);
	}

	@Test
	public void missingFileIsNotFoundWithTheHttpMessage() throws Exception {
		Result result = new Result();
		// Region 2 has no gdpr.txt, so the preprocessor is never called and the error names both
		// the file and the region.
		run(new FetchResourceTask(2, result, result), "gdpr.txt");
		assertNull(result.success);
		assertEquals(0, result.processed);
		assertTrue(result.error instanceof Resources.NotFoundException);
		assertEquals("Resource not found: gdpr.txt (region 2)", result.error.getMessage());
	}

	@Test
	public void throwingPreprocessorReachesOnError() throws Exception {
		Result result = new Result();
		result.failure = new IllegalStateException("bad data");
		run(new FetchResourceTask(1, result, result), "gdpr.txt");
		assertNull(result.success);
		// The preprocessor's exception reaches onError as the same instance, not wrapped.
		assertSame(result.failure, result.error);
	}

	@Test
	public void multipleMapsEachFetchedFileToItsBytes() throws Exception {
		Result result = new Result();
		// The missing file is left out of the map rather than failing the whole task, so two
		// entries remain.
		run(new FetchMultibleResourceTask(result, null), new FileModel(1, "gdpr.txt"),
				new FileModel(1, "missing.txt"), new FileModel(1, "journeyterms.txt"));
		assertEquals(2, result.map.size());
		// The lookups use new FileModel instances, so the map relies on FileModel equality by
		// region and name.
		assertArrayEquals(file("gdpr.txt"), (byte[]) result.map.get(new FileModel(1, "gdpr.txt")));
		assertArrayEquals(file("journeyterms.txt"), (byte[]) result.map.get(new FileModel(1, "journeyterms.txt")));
	}

	@Test
	public void multiplePreprocessesAndFetchesADuplicateOnce() throws Exception {
		Result result = new Result();
		// The region 1 duplicate is fetched and preprocessed once, and region 2 has no such file,
		// so exactly one entry is processed.
		run(new FetchMultibleResourceTask(result, result), new FileModel(1, "gdpr.txt"),
				new FileModel(2, "gdpr.txt"), new FileModel(1, "gdpr.txt"));
		assertEquals(1, result.processed);
		assertEquals(1, result.map.size());
		assertEquals(new String(file("gdpr.txt"), StandardCharsets.UTF_8), result.map.get(new FileModel(1, "gdpr.txt")));
	}
}
