/*
 * Runs the watch analyser's main, which asks for a floating-point and a fixed-point watch file
 * through dialogs. Meanwhile a helper thread finds each dialog by title and approves a prepared
 * temporary file in it. The report printed to standard output is captured and checked for the x
 * deltas and SNR, the y range and the absence of z. The test is skipped when no display is
 * available.
 */
package com.rentenex.maxjlibs.test.utils;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class WatchAnalyserTest {
	private static File write(String text) throws IOException {
		File f = File.createTempFile("watch", ".csv");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Depth-first search of the component tree; returns null when no chooser is found.
	 */
	private static JFileChooser findChooser(Component c) {
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JFileChooser found = findChooser(child);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Answers the open file dialog whose title contains {@code title} with {@code file}. */
	private static void choose(String title, File file) throws Exception {
		// Polls every 50 ms, at most 200 times, so each dialog gets about ten seconds to appear.
		for (int tries = 0; tries < 200; tries++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().contains(title)) {
					JFileChooser chooser = findChooser(w);
					// Swing components are touched on the event dispatch thread; approving the
					// selection closes the dialog with the chosen file.
					SwingUtilities.invokeAndWait(() -> {
						chooser.setSelectedFile(file);
						chooser.approveSelection();
					});
					return;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog '" + title + "'");
	}

	@Test(timeout = 60000)
	public void comparesTheTwoWatchFilesChosenInDialogs() throws Exception {
		Assume.assumeFalse("the file dialogs need a display (CI runs the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
		File floatFile = write("tick\nx,y\n1.0,10\n2.0,20\n3.0,30\n4.0,nan\n");
		File fixFile = write("tick\nx,y,z\n1.0,10.5,7\n2.0,19.5,7\n3.0,30.5,7\n4.25,0,7\n");
		// The float file is answered first and the fixed-point file only afterwards, so this order
		// has to match the order in which main opens the dialogs. Checked exceptions are wrapped
		// because a Runnable cannot throw them, and they end only this thread.
		Thread answer = new Thread(() -> {
			try {
				choose("Floating-point", floatFile);
				choose("Fixed-point", fixFile);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, and the finally block restores the real stream even when main throws.
		System.setOut(new PrintStream(out, true));
		try {
			answer.start();
			WatchAnalyser.main(new String[0]);
			answer.join();
		} finally {
			System.setOut(stdout);
		}
		String report = out.toString();
		// x: errors 0, 0, 0, 0.25 give an error RMS of 0.125 against a signal RMS of sqrt(7.5)
		assertTrue(report, report.contains("Delta\tAverage: 0.0625\tMax: 0.25"));
		// The expected text embeds Java's own printout of 20 * log10(sqrt(7.5) / 0.125), which
		// equals 10 * log10(480), about 26.8 dB, so the analyser must print the very same double.
		assertTrue(report, report.contains("SNR (10*log10(S/N)): " + 20 * Math.log10(Math.sqrt(7.5) / 0.125) + " dB (4 samples)"));
		// y: nan reads as 0
		assertTrue(report, report.contains("Float\tMaximum: 30.0\tMinimum: 0.0"));
		// z appears only in the fixed-point file, so it is not analysed.
		assertTrue(report, !report.contains("Analysing data for z"));
	}
}
