/*
 * Turns percentage rectangles into absolute coordinates on fixed-size placement grids for slices,
 * DSPs, BRAM18 and BRAM36, logs both forms, and applies the absolute corners as the kernel's group
 * area constraints. Each grid is an inner AreaScale whose percent methods scale one percentage by
 * width or height and log through the owning Constraint's kernel manager. Every setter scales x by
 * width and y by height, logs, then applies the constraint; the combined BRAM setter applies one
 * rectangle to both block RAM grids.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;

public class Constraint {
	// maximum dimensions (width, height) of each resource area
	private final AreaScale sliceArea;
	private final AreaScale dspArea;
	private final AreaScale bram18Area;
	private final AreaScale bram36Area;
	private final KernelLib kernel;
	
	/**
	 * Inner class so each grid can reach the enclosing Constraint, and through it the kernel
	 * manager, for logging.
	 */
	final class AreaScale {
		private int width;
		private int height;
		AreaScale(int width, int height) {
			this.width = width;
			this.height = height;
		}
		/**
		 * Computes percentage/100 of the width and truncates toward zero; on the 209-wide slice
		 * grid 50 gives 104.5 and so 104. Values below 0 or above 100 are not clamped and land
		 * outside the grid.
		 */
		final int widthPercent (int percentage) {
			owner.kernel.getManager().logMsg("percentage = " + percentage);
			float abs = (float) (((double)percentage/100.0) * (double)width);
			owner.kernel.getManager().logMsg("abs = " + abs);
			return (int) abs;
		}
		
		final int heightPercent (int percentage) {
			owner.kernel.getManager().logMsg("percentage = " + percentage);
			float abs = (float) (((double)percentage/100.0) * (double)height);
			owner.kernel.getManager().logMsg("abs = " + abs);
			return (int) abs;
		}
		
		/**
		 * The kernel is read through this reference only when a percent method runs, after the
		 * Constraint constructor has set it.
		 */
		private Constraint owner = Constraint.this;
	}

	/**
	 * Grid sizes are fixed here: BRAM36 has the same width as BRAM18 but 71 rows against 143, so
	 * equal percentages give different row numbers on the two.
	 */
	public Constraint(KernelLib kernel) {
		this.kernel = kernel;
		sliceArea = new AreaScale(209, 359);
		dspArea = new AreaScale(13, 143);
		bram18Area = new AreaScale(14, 143);
		bram36Area = new AreaScale(14, 71);
	}
	
	/**
	 * This function is used to print the info about the constraint being set
	 */
	private void logConstraint(int xFromPerc, int xFrom, int yFromPerc, int yFrom, int xToPerc, int xTo, int yToPerc, int yTo, String type) {
		String[] comps = new String[1];
		comps[0] = new String("");
		String path = new String("");
		// Joins the comps entries with '->'; with the single empty entry the path stays empty.
		for (int i=0; i < comps.length; i++)
			if (i > 0)
				path = path + "->" + comps[i];
			else
				path = path + comps[i];
		kernel.getManager().logMsg("Setting " + type + " constraint on " + path);
		kernel.getManager().logMsg("From - " + xFrom + ", " + yFrom + "(" + xFromPerc + "%%, " + yFromPerc + "%%)");
		kernel.getManager().logMsg("To - " + xTo + ", " + yTo + "(" + xToPerc + "%%, " + yToPerc + "%%)");
	}
	
	/**
	 * This function is defined for setting slice area constraint by percentage
	 */
	public void setSLICEConstraintPercent (int xFromPerc, int yFromPerc, int xToPerc, int yToPerc) {
		// Example: (10, 20, 50, 60) on the 209x359 grid gives x 20 to 104 and y 71 to 215, each
		// corner truncated separately.
		int xFrom = sliceArea.widthPercent(xFromPerc);
		int xTo = sliceArea.widthPercent(xToPerc);
		int yFrom = sliceArea.heightPercent(yFromPerc);
		int yTo = sliceArea.heightPercent(yToPerc);
		logConstraint(xFromPerc, xFrom, yFromPerc, yFrom, xToPerc, xTo, yToPerc, yTo, "SLICE");
		// Corners are passed on as computed; nothing here checks that the from corner lies below
		// the to corner.
		kernel.optimization.setGroupSliceAreaConstraint(xFrom, yFrom, xTo, yTo);
	}
	
	/**
	 * Define dsp constraint on the area by passing percentage
	 */
	public void setDSPConstraintPercent ( int xFromPerc, int yFromPerc, int xToPerc, int yToPerc)  {
		// With only 13 columns the truncation is coarse: 50 and 53 percent both give column 6.
		int xFrom = dspArea.widthPercent(xFromPerc);
		int xTo = dspArea.widthPercent(xToPerc);
		int yFrom = dspArea.heightPercent(yFromPerc);
		int yTo = dspArea.heightPercent(yToPerc);
		logConstraint(xFromPerc, xFrom, yFromPerc, yFrom, xToPerc, xTo, yToPerc, yTo, "DSP");
		kernel.optimization.setGroupDSPAreaConstraint(xFrom, yFrom, xTo, yTo);
	}
	
	/**
	 * Define BRAM36 constraint on the area by passing percentage
	 */
	public void setBRAM36ConstraintPercent (int xFromPerc, int yFromPerc, int xToPerc, int yToPerc) {
		int xFrom = bram36Area.widthPercent(xFromPerc);
		int xTo = bram36Area.widthPercent(xToPerc);
		int yFrom = bram36Area.heightPercent(yFromPerc);
		int yTo = bram36Area.heightPercent(yToPerc);
		logConstraint(xFromPerc, xFrom, yFromPerc, yFrom, xToPerc, xTo, yToPerc, yTo, "BRAM36");
		kernel.optimization.setGroupRAMB36AreaConstraint(xFrom, yFrom, xTo, yTo);
	}
	
	/**
	 * Define BRAM18 constraint on the area by passing percentage
	 */
	public void setBRAM18ConstraintPercent (int xFromPerc, int yFromPerc, int xToPerc, int yToPerc) {
		int xFrom = bram18Area.widthPercent(xFromPerc);
		int xTo = bram18Area.widthPercent(xToPerc);
		int yFrom = bram18Area.heightPercent(yFromPerc);
		int yTo = bram18Area.heightPercent(yToPerc);
		logConstraint(xFromPerc, xFrom, yFromPerc, yFrom, xToPerc, xTo, yToPerc, yTo, "BRAM18");
		kernel.optimization.setGroupRAMB18AreaConstraint(xFrom, yFrom, xTo, yTo);
	}
	
	/**
	 * Define bram area constraint on the area by passing percentage
	 * This is combination of Define BRAM18 constraint and BRAM36 constraint
	 */
	public void setBRAMConstraintPercent (int xFromPerc, int yFromPerc, int xToPerc, int yToPerc) {
		// Each call scales the same percentages against its own grid and logs separately; at 50
		// percent height BRAM18 gets row 71 and BRAM36 row 35.
		setBRAM18ConstraintPercent(xFromPerc, yFromPerc, xToPerc, yToPerc);
		setBRAM36ConstraintPercent(xFromPerc, yFromPerc, xToPerc, yToPerc);
	}	
}
