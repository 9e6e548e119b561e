/*
 * Checks the Tiler kernel in bit-accurate simulation against a CPU reference over many tile and
 * image shapes. Each case parses engine parameters from an argument array and builds a kernel that
 * passes numPipes 32-bit values per cycle through Tiler.tile or Tiler.detile. The input is an
 * image whose elements equal their indices. The raw output is unpacked back to ints and must match
 * CpuTiler applied to the same input, and both arrays are printed first. CpuTiler itself is
 * checked by a tile-then-detile round trip.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.SimulationParams;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.design.Tiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TilerTest {

	/**
	 * Reference reordering between a row-major image and a stream of tiles, each tile emitted row
	 * by row; the image is widthInTiles tiles across, and its height follows from the array
	 * length.
	 */
	final class CpuTiler {

		private final int tileWidth;
		private final int tileHeight;

		public CpuTiler(int tileWidth, int tileHeight) {
			this.tileWidth  = tileWidth;
			this.tileHeight = tileHeight;
		}

		public final int[] tile(int[] input, int widthInTiles) {
			int[]  output    = new int[input.length];

			int inputTileOffset = 0;
			for (int outputTileOffset=0, tileNumber=0; outputTileOffset<output.length; tileNumber++) {
				// Tile t starts at column (t % w) * tileWidth of tile row t / w, and each tile row
				// spans tileHeight image rows of w * tileWidth elements. With tileWidth 2,
				// tileHeight 2 and w 2, tile 1 starts at 2 and copies 2, 3, 6, 7; tile 2 starts at
				// 8 and copies 8, 9, 12, 13.
				int inputElementOffset = inputTileOffset = ((tileNumber % widthInTiles) * tileWidth) + (tileNumber / widthInTiles) * (tileHeight *(widthInTiles*tileWidth));
				for (int row=0; row<tileHeight; row++) {
					for (int col=0; col<tileWidth; col++) {
						output[outputTileOffset++] = input[inputElementOffset++];
					}
					// After tileWidth elements the offset sits just past this tile's row; skipping
					// the widths of the other w - 1 tiles lands on the next image row.
					inputElementOffset += (widthInTiles-1)*tileWidth;
				}
			}
			return output;
		}

		/**
		 * Inverse of tile using the same offset arithmetic: it reads tiles contiguously and
		 * scatters each row to its image position, so detile(tile(x), w) returns x.
		 */
		public final int[] detile(int[] input, int widthInTiles) {
			int[]  output    = new int[input.length];

			int outputTileOffset = 0;
			for (int inputTileOffset=0, tileNumber=0; inputTileOffset<input.length; tileNumber++) {
				int outputElementOffset = outputTileOffset = ((tileNumber % widthInTiles) * tileWidth) + (tileNumber / widthInTiles) * (tileHeight *(widthInTiles*tileWidth));
				for (int row=0; row<tileHeight; row++) {
					for (int col=0; col<tileWidth; col++) {
						output[outputElementOffset++] = input[inputTileOffset++];
					}
					outputElementOffset += (widthInTiles-1)*tileWidth;
				}
			}
			return output;
		}

		public final void print(int[] array) {
			int max = Integer.MIN_VALUE;
			for (int i=0; i<array.length; i++) {
				max = Math.max(max, array[i]);
			}
			// The width is the digit count of the largest value, so 239 gives 3 and the columns
			// align.
			int width = 0;
			while (max>0) {
				width++;
				max = max / 10;
			}
			String format = "%" + width + "d ";
			int i=0;
			// Prints one tile per block, as tileHeight lines of tileWidth numbers followed by a
			// dash line; the array length is taken to be a whole number of tiles.
			while (i<array.length) {
				for (int row=0; row<tileHeight; row++) {
					for (int col=0; col<tileWidth; col++) {
						System.out.printf(format, array[i++]);
					}
					System.out.println();
				}
				for (int col=0; col<tileWidth; col++) {
					System.out.print('-');
				}
				System.out.println();
			}
		}

	}

	/**
	 * Parameters for one test case, parsed from name=value arguments. The four size parameters and
	 * mode have no default here, so testTile and testDetile pass each of them.
	 */
	final class TilerParams extends EngineParameters {
		public TilerParams(String[] argv) {
			super(argv);
		}

		@Override
		protected final void declarations() {
			declareParam("heightInTiles", DataType.INT);
			declareParam("widthInTiles",  DataType.INT);
			declareParam("tileHeight",    DataType.INT);
			declareParam("tileWidth",     DataType.INT);
			declareParam("numPipes",      DataType.INT,    1);
			declareParam("maxFileName",   DataType.STRING, TilerTest.class.getSimpleName());
			declareParam("target",        Target.class,    Target.DFE);
			declareParam("mode",          Tiler.TilerMode.class);
		}

		public final int getHeightInTiles() {
			return (int) getParam("heightInTiles");
		}

		public final int getWidthInTiles() {
			return (int) getParam("widthInTiles");
		}

		public final int getTileWidth() {
			return (int) getParam("tileWidth");
		}

		public final int getTileHeight() {
			return (int) getParam("tileHeight");
		}

		public final int getNumPipes() {
			return (int) getParam("numPipes");
		}

		public final Tiler.TilerMode getMode() {
			return (Tiler.TilerMode) getParam("mode");
		}

		@Override
		public final String getBuildName() {
			// Every parameter goes into the build name, so each configuration gets its own name;
			// tile size 3x4, 4 tiles across and 4 down, and 3 pipes give the suffix
			// _ts3x4_ps4x4_3pipes.
			return String.format("%s_%s_%s_%s_ts%dx%d_ps%dx%d_%dpipes", getMaxFileName(), getDFEModel(), getTarget(), getMode(), getTileWidth(), getTileHeight(), getWidthInTiles(), getHeightInTiles(), getNumPipes());
		}
	}

	class TilerKernel extends Kernel {
		TilerKernel(KernelParameters parameters, TilerParams params) {
			super(parameters);

			DFEVector<DFEVar> input   = io.input("dataIn",   new DFEVectorType<DFEVar>(dfeInt(32), params.getNumPipes()));
			Tiler tiler = new Tiler(this, params.getTileWidth(), params.getTileHeight());
			// widthInTiles as a hardware constant with just enough unsigned bits, so 4 needs 3
			// bits; the same count is also passed as a plain int.
			DFEVar             widthInTilesAddr = constant.var(dfeUInt(MathUtils.bitsToRepresentUnsigned(params.getWidthInTiles())), params.getWidthInTiles());
			// The mode picks the direction, and both input and output are vectors of numPipes
			// elements.
			DFEVector<DFEVar>  output  = params.getMode() == Tiler.TilerMode.TILE ? tiler.tile(input, widthInTilesAddr, params.getWidthInTiles()) : tiler.detile(input, widthInTilesAddr, params.getWidthInTiles());
			io.output("dataOut", output.getType()).connect(output);
		}
	}

	public static int[] generateInputData(TilerParams params) {
		// Each element holds its own index, so any misplaced value shows where it came from.
		int[] dataIn = new int[params.getWidthInTiles() * params.getTileWidth() * params.getHeightInTiles() * params.getTileHeight()];
		for (int i=0; i<dataIn.length; i++) {
			dataIn[i] = i;
		}
		return dataIn;
	}

	/**
	 * Packs numPipes consecutive ints into one vector per cycle: entry j holds elements j *
	 * numPipes through j * numPipes + numPipes - 1. Because of the integer division, any elements
	 * past a whole multiple of numPipes are not sent.
	 */
	public List<Bits> convertToRawData(int[] dataIn, TilerParams params) {
		DFEVectorType<DFEVar> type = new DFEVectorType<DFEVar>(Kernel.dfeInt(32), params.getNumPipes());
		Double data[] = new Double[params.getNumPipes()];
		List<Bits> rawData = new ArrayList<>(dataIn.length/params.getNumPipes());
		for (int j=0; j<dataIn.length/params.getNumPipes(); j++) {
			for (int i=0; i<params.getNumPipes(); i++) {
				// encodeConstant takes numeric values, so each int is boxed as a Double, and every
				// 32-bit int is exact as a double.
				data[i] = new Double(dataIn[j*params.getNumPipes() + i]);
			}
			rawData.add(j, type.encodeConstant(data));
		}
		return Collections.unmodifiableList(rawData);
	}

	/**
	 * Unpacks each output vector into numPipes ints in element order, the reverse of
	 * convertToRawData.
	 */
	public int[] convertFromRawData(List<Bits> dataOut, TilerParams params) {
		DFEVectorType<DFEVar> type = new DFEVectorType<DFEVar>(Kernel.dfeInt(32), params.getNumPipes());
		int[] dataIntOut = new int[params.getNumPipes() * dataOut.size()];
		for (int i=0; i<dataOut.size(); i++) {
			List<Double> data = type.decodeConstant(dataOut.get(i));
			for (int j=0; j<params.getNumPipes(); j++) {
				double val = data.get(j);
				dataIntOut[i*params.getNumPipes() + j] = (int) val;
			}
		}
		return dataIntOut;
	}

	public SimulationManager build(TilerParams params) {
		// Bit-accurate simulation; the manager is built here and runs later in run.
		SimulationManager manager = new SimulationManager(params.getBuildName(), SimulationParams.BITACCURATE);
		manager.setKernel(new TilerKernel(manager.makeKernelParameters(TilerKernel.class.getSimpleName()), params));
		manager.build();
		return manager;
	}

	public void run(SimulationManager manager, TilerParams params) {
		int[]        dataIntIn  = generateInputData(params);
		List<Bits>   dataRawIn  = convertToRawData(dataIntIn, params);
		manager.setInputDataRaw("dataIn", dataRawIn);

		// One vector is consumed per cycle, so the cycle count equals the number of packed
		// vectors.
		manager.setKernelCycles(dataRawIn.size());
		manager.run();
		List<Bits>   dataRawOut = manager.getOutputDataRaw("dataOut");
		int[] dataIntOut = convertFromRawData(dataRawOut, params);


		CpuTiler cpuTiler = new CpuTiler(params.getTileWidth(), params.getTileHeight());
		// The CPU reference applies the same mode to the same input, and both arrays print before
		// the assertion so a mismatch can be read from the tile layout.
		int[]     cpuTiled = params.getMode() == Tiler.TilerMode.TILE ? cpuTiler.tile(dataIntIn, params.getWidthInTiles()) : cpuTiler.detile(dataIntIn, params.getWidthInTiles());
		System.out.println("==== CPU ====");
		cpuTiler.print(cpuTiled);
		System.out.println("==== DFE ====");
		cpuTiler.print(dataIntOut);

		Assert.assertArrayEquals(cpuTiled, dataIntOut);
	}

	public void test(String[] args) {
		// One parameter object drives both the kernel build and the data generation.
		TilerParams params  = new TilerParams(args);
		run(build(params), params);
	}

	public void testDetile(int tileWidth, int tileHeight, int widthInTiles, int heightInTiles, int numPipes) {
		// The DFE model is fixed, and mode=DETILE selects Tiler.detile in the kernel and
		// CpuTiler.detile as the reference.
		String[] args = {"DFEModel=CORIA", "tileWidth=" + tileWidth, "tileHeight=" + tileHeight, "widthInTiles="+widthInTiles, "heightInTiles=" + heightInTiles, "numPipes=" + numPipes, "mode=DETILE"};
		test(args);
	}

	public void testTile(int tileWidth, int tileHeight, int widthInTiles, int heightInTiles, int numPipes) {
		String[] args = {"DFEModel=CORIA", "tileWidth=" + tileWidth, "tileHeight=" + tileHeight, "widthInTiles="+widthInTiles, "heightInTiles=" + heightInTiles, "numPipes=" + numPipes, "mode=TILE"};
		test(args);
	}


	/**
	 * Arguments are tileWidth, tileHeight, widthInTiles, heightInTiles, numPipes, in the same
	 * order as the test name; for example 3x4_12x4_18pipe gives a 36 by 16 image of 576 elements
	 * sent as 32 vectors of 18.
	 */
	@Test public void testTile2x2_2x2_1pipe()   { testTile(2,  2, 2, 2, 1); }
	@Test public void testTile2x2_2x2_2pipe()   { testTile(2,  2, 2, 2, 2); }
	@Test public void testTile3x4_4x4_1pipe()   { testTile(3,  4, 4, 4, 1); }
	@Test public void testTile3x4_4x4_3pipe()   { testTile(3,  4, 4, 4, 3); }
	@Test public void testTile3x4_4x4_6pipe()   { testTile(3,  4, 4, 4, 6); }
	@Test public void testTile3x4_12x4_18pipe() { testTile(3,  4, 12, 4, 18); }
	@Test public void testTile3x4_6x4_18pipe()  { testTile(3,  4, 6, 4, 18); }
	@Test public void testTile4x4_4x4_1pipe()   { testTile(4,  4, 4, 4, 1); }
	@Test public void testTile4x4_4x4_4pipe()   { testTile(4,  4, 4, 4, 4); }
	@Test public void testTile5x4_4x4_1pipe()   { testTile(5,  4, 4, 4, 1); }
	@Test public void testTile6x5_4x4_1pipe()   { testTile(6,  5, 4, 4, 1); }
	@Test public void testTile6x5_4x4_3pipe()   { testTile(6,  5, 4, 4, 3); }
	@Test public void testTile6x5_4x4_6pipe()   { testTile(6,  5, 4, 4, 6); }
	@Test public void testTile7x5_4x4_1pipe()   { testTile(7,  5, 4, 4, 1); }
	@Test public void testTile7x5_4x4_7pipe()   { testTile(7,  5, 4, 4, 7); }
	@Test public void testTile7x5_4x4_14pipe()  { testTile(7,  5, 4, 4, 14); }
	@Test public void testTile8x2_4x4_1pipe()   { testTile(8,  2, 4, 4, 1); }
	@Test public void testTile8x2_4x4_2pipe()   { testTile(8,  2, 4, 4, 2); }
	@Test public void testTile8x2_4x4_4pipe()   { testTile(8,  2, 4, 4, 4); }
	@Test public void testTile8x2_4x4_8pipe()   { testTile(8,  2, 4, 4, 8); }
	@Test public void testTile8x2_4x4_16pipe()  { testTile(8,  2, 4, 4, 16); }
	@Test public void testTile10x2_3x4_5pipe()  { testTile(10,  2, 3, 4, 5); }
	@Test public void testTile15x2_3x4_5pipe()  { testTile(15,  2, 3, 4, 5); }
	@Test public void testTile6x3_8x2_12pipe()  { testTile(6,  3, 8, 2, 12); }
	@Test public void testTile12x3_8x2_12pipe() { testTile(12, 3, 8, 2, 12); }

	/**
	 * The same shapes as the tile cases, run through detile.
	 */
	@Test public void testDetile2x2_2x2_1pipe()   { testDetile(2,  2, 2, 2, 1); }
	@Test public void testDetile2x2_2x2_2pipe()   { testDetile(2,  2, 2, 2, 2); }
	@Test public void testDetile3x4_4x4_1pipe()   { testDetile(3,  4, 4, 4, 1); }
	@Test public void testDetile3x4_4x4_3pipe()   { testDetile(3,  4, 4, 4, 3); }
	@Test public void testDetile3x4_4x4_6pipe()   { testDetile(3,  4, 4, 4, 6); }
	@Test public void testDetile3x4_12x4_18pipe() { testDetile(3,  4, 12, 4, 18); }
	@Test public void testDetile3x4_6x4_18pipe()  { testDetile(3,  4, 6, 4, 18); }
	@Test public void testDetile4x4_4x4_1pipe()   { testDetile(4,  4, 4, 4, 1); }
	@Test public void testDetile4x4_4x4_4pipe()   { testDetile(4,  4, 4, 4, 4); }
	@Test public void testDetile5x4_4x4_1pipe()   { testDetile(5,  4, 4, 4, 1); }
	@Test public void testDetile6x5_4x4_1pipe()   { testDetile(6,  5, 4, 4, 1); }
	@Test public void testDetile6x5_4x4_3pipe()   { testDetile(6,  5, 4, 4, 3); }
	@Test public void testDetile6x5_4x4_6pipe()   { testDetile(6,  5, 4, 4, 6); }
	@Test public void testDetile7x5_4x4_1pipe()   { testDetile(7,  5, 4, 4, 1); }
	@Test public void testDetile7x5_4x4_7pipe()   { testDetile(7,  5, 4, 4, 7); }
	@Test public void testDetile7x5_4x4_14pipe()  { testDetile(7,  5, 4, 4, 14); }
	@Test public void testDetile8x2_4x4_1pipe()   { testDetile(8,  2, 4, 4, 1); }
	@Test public void testDetile8x2_4x4_2pipe()   { testDetile(8,  2, 4, 4, 2); }
	@Test public void testDetile8x2_4x4_4pipe()   { testDetile(8,  2, 4, 4, 4); }
	@Test public void testDetile8x2_4x4_8pipe()   { testDetile(8,  2, 4, 4, 8); }
	@Test public void testDetile8x2_4x4_16pipe()  { testDetile(8,  2, 4, 4, 16); }
	@Test public void testDetile10x2_3x4_5pipe()  { testDetile(10,  2, 3, 4, 5); }
	@Test public void testDetile15x2_3x4_5pipe()  { testDetile(15,  2, 3, 4, 5); }
	@Test public void testDetile6x3_8x2_12pipe()  { testDetile(6,  3, 8, 2, 12); }
	@Test public void testDetile12x3_8x2_12pipe() { testDetile(12, 3, 8, 2, 12); }

	@Test
	public void testCpuTiler() {
		// 240 elements with 5 by 6 tiles and 4 tiles across make rows of 20 elements, so there are
		// 12 rows, that is two tile rows of 4 tiles.
		int[] arr = new int[240];
		for (int i=0; i<240; i++) { arr[i] = i; }
		CpuTiler tiler = new CpuTiler(5, 6);
		int[] t = tiler.tile(arr, 4);
		tiler.print(t);
		// Round trip: detiling the tiled array must restore the original.
		Assert.assertArrayEquals(arr, tiler.detile(t,	4));
	}

}
