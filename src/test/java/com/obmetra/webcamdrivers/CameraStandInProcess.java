package com.obmetra.webcamdrivers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertTrue;

/* Runs stubs/camera/CameraStandIn.java with the given options on a free loopback port; the lines it
 * prints after "listening on", one a request, go to requestLines. */
public class CameraStandInProcess {
	final Process _process;
	public final String root;
	public final BlockingQueue<String> requestLines = new LinkedBlockingQueue<>();

	public CameraStandInProcess(String... options) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"stubs/camera/CameraStandIn.java", "--port", "0"));
		command.addAll(Arrays.asList(options));
		_process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader br = new BufferedReader(new InputStreamReader(_process.getInputStream()));
		String strLine = br.readLine();
		assertTrue(strLine, strLine != null && strLine.startsWith("listening on 127.0.0.1:"));
		root = "http://" + strLine.substring("listening on ".length());
		Thread reader = new Thread(() -> {
			try {
				for (String s; (s = br.readLine()) != null; ) {
					requestLines.add(s);
				}
			} catch (IOException e) { }
		});
		reader.setDaemon(true);
		reader.start();
	}

	public void destroy() {
		_process.destroy();
	}
}
