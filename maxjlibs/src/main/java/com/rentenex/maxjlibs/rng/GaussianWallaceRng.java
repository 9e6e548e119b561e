/*
 * Produces Gaussian samples on the CPU from a pool of 2048 values, seeded from GaussianRng.CpuCode
 * and normalised so their squares sum to 1. Each get() reads the next value from the active pool
 * and multiplies it by a scale factor. Just before the final slot is reached, the pool is remixed
 * into the second array through random pairings, and the two arrays swap roles. The main method
 * draws 2^22 samples, prints their mean and mean square, and writes a 256-bin histogram to the
 * user's home directory.
 */
package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Wallace random generator for Gaussian samples.
 * A pool of normalised Gaussian values is repeatedly mixed with an orthogonal
 * pairwise transform to produce new samples. Only the CPU model is
 * implemented; the kernel constructor always throws.
 */
public class GaussianWallaceRng
	extends KernelLib
{
	/**
	 * Static, so names are checked across every instance in the same JVM.
	 */
	private static HashSet<String> createdNames = new HashSet<String>();
	private final String name;
	private DFEVar randomVar;

	/**
	 * Create a generator
	 */
	public GaussianWallaceRng(KernelLib context, String name, DFEFloat type)
	{
		super(context);
		this.name = name;
		if (createdNames.contains(name))
			throw new MaxCompilerAPIError("Cannot create two Gaussian generators with name " + name);

		throw new RuntimeException();
	}

	/**
	 * Get a random variable.
	 */
	public DFEVar getRandomVar()
	{
		return randomVar;
	}

	public static void main(String[] argv) throws Exception
	{
		int T = 1 << 22;

		GaussianWallaceRng.CpuCode c = new GaussianWallaceRng.CpuCode(0.0, 1.0, (int) System
				.currentTimeMillis());

		double current = 0;
		double average = 0;
		double averagesq = 0;
		int buckets[] = new int[256];
		ArrayList<Double> results = new ArrayList<Double>();

		for (int i = 0; i < T; i++)
		{
			current = c.get();
			average += current;
			averagesq += current * current;
			results.add(current);
		}

		double minVal = Collections.min(results);
		double maxVal = Collections.max(results);

		for (double result : results)
		{
			// Maps minVal to bucket 0 and maxVal to 255, so a value halfway across the range gives
			// 127.5, truncated to 127.
			int bucket = (int) ((result - minVal) / (maxVal - minVal) * 255.0);
			buckets[bucket]++;
		}

		FileWriter resfile = new FileWriter("/home/" + System.getenv("USER")
				+ "/wallace_cpu.txt");
		for (int i = 0; i < 256; i++)
			resfile.write((minVal + i * (maxVal - minVal) / 256.0)
					+ " " + (double) buckets[i] + "\n");
		resfile.close();

		System.out.println("T:         " + T);
		System.out.println("average:   " + (average / T));
		System.out.println("averagesq: " + (averagesq / T));
	}

	/**
	 * CPU implementation of the Wallace generator.
	 *
	 */
	public static class CpuCode
	{
		private final int poolSize;
		private final int halfPool;
		private final double[][] pools;
		private double scale = 1;

		private int index;

		private int activePool = 0;

		private final double mean;
		private final double sigma;

		private final int stride;
		private final int multiplier;

		private int offsetA;
		private int offsetB;

		private final MersenneTwister.CpuCode uniforms;

		private void updateScale()
		{
			// With poolSize 2048 the root term is √4095 ≈ 63.99, so scale ≈ 0.7071 × 63.99 ≈ 45.25
			// when the last entry is near 0. That brings unit-norm entries of size about 1/√2048 ≈
			// 0.0221 back to roughly unit variance.
			scale = Math.sqrt(0.5) * Math.abs(pools[activePool][poolSize - 1]
					+ Math.sqrt(poolSize * 2 - 1));
		}

		public CpuCode(double mean, double sigma, int seed)
		{
			poolSize = 2048;
			halfPool = poolSize / 2;
			index = 0;
			pools = new double[2][poolSize];
			this.mean = mean;
			this.sigma = sigma;
			this.uniforms = new MersenneTwister.CpuCode(87347);
			GaussianRng.CpuCode gaussians = new GaussianRng.CpuCode(0.0, 1.0, seed);
			double RT = 0;
			for (int n = 0; n < pools[0].length; n++)
			{
				pools[0][n] = gaussians.get();
				RT += pools[0][n] * pools[0][n];
			}

			for (int n = 0; n < pools[0].length; n++)
			{
				// After this division the sum of squares is exactly 1 (up to rounding), which
				// updateScale relies on.
				pools[0][n] = pools[0][n] / Math.sqrt(RT);
			}

			stride = 23;
			multiplier = 2 * 1013 + 3;
			offsetA = 1;
			offsetB = 1;

			updateScale();
		}

		public double get()
		{
			// Remixing happens before the slot at poolSize - 1 is returned; that slot's value
			// feeds updateScale instead.
			if (index == poolSize - 1)
			{
				/* Re-roll the offsets and mix the pool into the other one */
				offsetA = (int) (uniforms.get() % halfPool);
				offsetB = (int) (uniforms.get() % halfPool);
				double sqrt2 = Math.sqrt(2.0);
				int newPool = 1 - activePool;
				for (int p = 0; p < halfPool; p++)
				{
					// indexA always picks an even slot and indexB an odd slot of the old pool,
					// with offsets redrawn modulo halfPool on each remix.
					int indexA = (p * stride + offsetA) % halfPool;
					int indexB = (p * multiplier + offsetB) % halfPool;
					double t1 = pools[activePool][indexA * 2];
					double t2 = pools[activePool][indexB * 2 + 1];
					double pA = t1 + t2;
					double pB = t1 - t2;

					// (a+b)/√2 and (a−b)/√2 keep a² + b² unchanged, so the new pool keeps unit sum
					// of squares.
					pools[newPool][p * 2] = pA / sqrt2;
					pools[newPool][p * 2 + 1] = pB / sqrt2;
				}
				index = 0;
				activePool = newPool;

				updateScale();
			}
			return mean + sigma * pools[activePool][index++] * scale;
		}
	}
}
