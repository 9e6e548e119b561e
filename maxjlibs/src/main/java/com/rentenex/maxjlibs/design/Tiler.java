package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.CounterChain;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.arithmetic.SignedDivMod;

/**
 * Reorders an image stream between row order and tile order. In row order the image arrives row by row; in tile
 * order it arrives tile by tile, each tile row by row, the tiles of a band of {@code tileHeight} image rows from left
 * to right. The output stays aligned with the input: each output value is the input value that the reordering puts
 * there, taken from up to one band before or after it in the stream.
 * <p>
 * The number of values per cycle (the vector size) must divide the tile width or be a multiple of it, and divide
 * the image width.
 */
public class Tiler extends KernelLib {

	/**
	 * The direction of the reordering.
	 */
	public enum TilerMode {
		/** From row order to tile order. */
		TILE,
		/** From tile order to row order. */
		DETILE
	}

	private final int tileWidth;
	private final int tileHeight;

	/**
	 * @param owner The owner to attach the counters and stream offsets to.
	 * @param tileWidth Number of values per row of a tile.
	 * @param tileHeight Number of rows per tile.
	 */
	public Tiler(KernelLib owner, int tileWidth, int tileHeight) {
		super(owner);
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	/**
	 * Reorders an image from row order to tile order.
	 *
	 * @param input The image in row order.
	 * @param widthInTiles Image width in tiles, set at run time.
	 * @param maxWidthInTiles The largest value of {@code widthInTiles}.
	 * @return The image in tile order.
	 */
	public DFEVector<DFEVar> tile(DFEVector<DFEVar> input, DFEVar widthInTiles, int maxWidthInTiles) {
		return reorder(TilerMode.TILE, input, widthInTiles, maxWidthInTiles);
	}

	/**
	 * Reorders an image from tile order to row order.
	 *
	 * @param input The image in tile order.
	 * @param widthInTiles Image width in tiles, set at run time.
	 * @param maxWidthInTiles The largest value of {@code widthInTiles}.
	 * @return The image in row order.
	 */
	public DFEVector<DFEVar> detile(DFEVector<DFEVar> input, DFEVar widthInTiles, int maxWidthInTiles) {
		return reorder(TilerMode.DETILE, input, widthInTiles, maxWidthInTiles);
	}

	private DFEVector<DFEVar> reorder(TilerMode mode, DFEVector<DFEVar> input, DFEVar widthInTiles, int maxWidthInTiles) {
		int numPipes = input.getSize();
		if (numPipes % tileWidth != 0 && tileWidth % numPipes != 0)
			throw new RuntimeException("The vector size " + numPipes + " must divide or be a multiple of the tile width " + tileWidth);

		// The output vector is made of groups of values that lie in one row of one tile
		int groupSize = Math.min(numPipes, tileWidth);
		int numGroups = numPipes / groupSize;
		int groupsPerRow = tileWidth / groupSize;
		// The largest displacement either way, reached by the last row of a tile or the last tile
		// of a band. For example, tileHeight 4, tileWidth 8 and maxWidthInTiles 10 give 3 * 8 * 9
		// = 216.
		int maxOffset = (tileHeight - 1) * tileWidth * (maxWidthInTiles - 1);

		int positionBits = MathUtils.bitsToRepresent(tileHeight * maxWidthInTiles * groupsPerRow);
		DFEType positionType = dfeUInt(positionBits);
		// One extra bit holds the sign, since offsets run negative as well as positive.
		DFEType offsetType = dfeInt(MathUtils.bitsToRepresent(tileHeight * tileWidth * maxWidthInTiles) + 1);
		DFEVar width = widthInTiles.cast(positionType);
		// Between two rows of one tile, row order has (width - 1) * tileWidth more values than
		// tile order: the rows of the other tiles.
		DFEVar rowStride = width.cast(offsetType).sub(1).mul(tileWidth);

		// Position of the first group in the band of tileHeight image rows, in the order of the output
		DFEVar position;
		DFEVar tileRow = null;
		if (mode == TilerMode.TILE) {
			// Counts groups through one band in tile order, stepping numGroups per cycle and
			// wrapping after width * tileHeight * groupsPerRow.
			position = control.count.makeCounter(control.count.makeParams(positionBits)
					.withInc(numGroups)
					.withMax(width.mul(tileHeight * groupsPerRow))).getCount();
		} else {
			CounterChain chain = control.count.makeCounterChain();
			// The first counter added is the outer one. tileRow advances once per image row, and
			// position counts groups along that row.
			tileRow = chain.addCounter(tileHeight, 1);
			position = chain.addCounter(width.mul(groupsPerRow), numGroups);
		}

		DFEVector<DFEVar> output = input.getType().newInstance(this);
		for (int k = 0; k < numGroups; k++) {
			DFEVar row, column;
			if (mode == TilerMode.TILE) {
				// Splits the band position into tile index and row within the tile. With
				// tileHeight 4 and groupsPerRow 2, position 11 is tile 1, remainder 3, row 1.
				SignedDivMod tile = new SignedDivMod(position.add(k), tileHeight * groupsPerRow);
				column = tile.getQuotient();
				row = new SignedDivMod(tile.getRemainder(), groupsPerRow).getQuotient();
			} else {
				column = new SignedDivMod(position.add(k), groupsPerRow).getQuotient();
				row = tileRow;
			}

			// Distance from the place of a value in tile order to its place in row order
			DFEVar rowOffset = row.cast(offsetType).mul(rowStride);
			DFEVar columnOffset = column.cast(offsetType).mul(tileWidth * (tileHeight - 1));
			// Row r of tile c sits at r * width * tileWidth + c * tileWidth in row order and at c
			// * tileHeight * tileWidth + r * tileWidth in tile order. The difference is rowOffset
			// - columnOffset, negated for the reverse direction. Each term peaks at maxOffset, so
			// the offset stays within the bounds below.
			DFEVar offset = mode == TilerMode.TILE ? rowOffset.sub(columnOffset) : columnOffset.sub(rowOffset);

			DFEVector<DFEVar> shifted = KMOffset.dynamic(input, offset, -maxOffset, maxOffset);
			// Only this group's lanes take the shifted values, since other groups have different
			// offsets.
			for (int i = k * groupSize; i < (k + 1) * groupSize; i++)
				output.get(i).connect(shifted.get(i));
		}
		return output;
	}
}
