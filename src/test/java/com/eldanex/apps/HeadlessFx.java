package com.eldanex.apps;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * For the view tests: starts the JavaFX toolkit (Monocle, headless) once, and skips the caller
 * when no toolkit runs.
 */
public final class HeadlessFx
{
	private HeadlessFx()
	{
	}

	public static void start() throws Exception
	{
		try
		{
			Platform.startup(() -> {});
		}
		catch (RuntimeException startedBeforeOrNoToolkit)
		{
		}
		// a toolkit that failed to start never runs what is posted to it
		CompletableFuture<Boolean> running = new CompletableFuture<>();
		Thread post = new Thread(() -> Platform.runLater(() -> running.complete(true)));
		post.setDaemon(true);
		post.start();
		assumeTrue(running.completeOnTimeout(false, 10, TimeUnit.SECONDS).get(), "no JavaFX toolkit");
	}
}
