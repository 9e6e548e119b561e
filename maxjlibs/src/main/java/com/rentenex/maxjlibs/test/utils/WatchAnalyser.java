package com.rentenex.maxjlibs.test.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Compares two sets of watch outputs to compute SNR between them.
 *
 */

public class WatchAnalyser {

    /**
     * Both maps are TreeMaps keyed by the trimmed watch name, so columns are analysed in name
     * order.
     */
    private final Map<String, Integer> floatIndices; //A mapping of all relevant column names to their index
    private final Map<String, Integer> fixIndices;
    private final List<List<Double>> floatData; //A list of all columns with values, ordered by indices
    private final List<List<Double>> fixData;

    /**
     * Two files are chosen through dialogs, float first, then fix. Both headers are read before
     * either data section, so the missing-column warnings appear before the longer reads.
     */
    public WatchAnalyser() {

        // Opened outside the try, because if this selection is aborted there is nothing to close
        // yet.
        BufferedReader floatReader = chooseWatchFile("Floating-point watch data");
        // Stays null if the second selection is aborted, so the finally block checks it before
        // closing.
        BufferedReader fixReader = null;

        try {
            fixReader = chooseWatchFile("Fixed-point watch data");
            floatData = new ArrayList<List<Double>>();
            fixData = new ArrayList<List<Double>>();

            floatIndices = readColumnIndices(floatReader, floatData);
            fixIndices = readColumnIndices(fixReader, fixData);

            warnMissingColumns(floatIndices, fixIndices);

            // readColumnIndices has already consumed the first two lines of each reader, so this
            // read starts at the first data row.
            readWatchData(floatReader, floatData);
            readWatchData(fixReader, fixData);
        } finally {
            try {
                floatReader.close();
                if (fixReader != null)
                    fixReader.close();
            }
            catch (IOException e) {
                throw new RuntimeException("Error closing files", e);
            }
        }
    }

    public static void main(String[] args) {

        WatchAnalyser analyser = new WatchAnalyser();
        analyser.analyseData();
    }

    /**
     * Analyses the retrieved data and prints useful information.
     */
    public void analyseData() {

        //Iterate through each of the names we have float data for
        for (Map.Entry<String, Integer> column : floatIndices.entrySet())
        {
            // Columns present in only one file were reported by warnMissingColumns and are skipped
            // here.
            if (fixIndices.containsKey(column.getKey())) {
                //We have data for this name in both float and fix watch files
                int floatIndex = column.getValue();
                int fixIndex = fixIndices.get(column.getKey());

                List<Double> floatValues = floatData.get(floatIndex);
                List<Double> fixValues = fixData.get(fixIndex);

                analyseColumn(column.getKey(), floatValues, fixValues);
            }
        }
    }

    /**
     * Analyses a single sequence of values.
     * @param name The column name
     * @param floatValues Float values for this column
     * @param fixValues Fixed values for this column
     */
    private void analyseColumn(String name, List<Double> floatValues, List<Double> fixValues) {
        System.out.println("Analysing data for " + name + ":");
        // On a length mismatch only the first min(float, fix) entries are compared. Entries are
        // paired by position in each list, not by tick, so a skipped blank field in one file
        // shifts the pairing.
        if (floatValues.size() != fixValues.size()) {
            System.out.println("\tWarning: data length mismatch (float " + floatValues.size() + " entries, " +
                               "fix " + fixValues.size() + " entries).");
        }

        double floatSqSum = 0.0; //Sum of the squares for rms calcs
        double fixSqSum = 0.0;
        double errSqSum = 0.0;

        // Starting at the opposite infinities lets the first value set both bounds. With no
        // entries, the bounds print as infinities and the averages as NaN (0 / 0).
        double floatMax = Double.NEGATIVE_INFINITY; //Null the min/maxes
        double floatMin = Double.POSITIVE_INFINITY;
        double fixMax = Double.NEGATIVE_INFINITY;
        double fixMin = Double.POSITIVE_INFINITY;
        double avgDelta = 0.0;
        double worstDelta = 0.0;

        int n = Math.min(floatValues.size(), fixValues.size());
        for (int i = 0; i < n; ++i)
        {
            double floatVal = floatValues.get(i);
            floatMax = Math.max(floatMax, floatVal);
            floatMin = Math.min(floatMin, floatVal);
            double fixVal = fixValues.get(i);
            fixMax = Math.max(fixMax, fixVal);
            fixMin = Math.min(fixMin, fixVal);

            floatSqSum += floatVal*floatVal;
            fixSqSum += fixVal*fixVal;
            double errValue = Math.abs(floatVal-fixVal);
            avgDelta += errValue;
            if (errValue > worstDelta) worstDelta = errValue;
            errSqSum += errValue*errValue;
        }

        System.out.println("    Float\tMaximum: " + floatMax + "\tMinimum: " + floatMin + "\tDynamic range: " + (floatMax - floatMin));
        System.out.println("    Fix  \tMaximum: " + fixMax + "\tMinimum: " + fixMin + "\tDynamic range: " + (fixMax - fixMin));
        System.out.println("    Delta\tAverage: " + (avgDelta / n) + "\tMax: " + worstDelta);
        double floatRms = Math.sqrt(floatSqSum / n);
        double fixRms = Math.sqrt(fixSqSum / n);
        double errRms = Math.sqrt(errSqSum / n);
        System.out.println("    RMS  \tFloat: " + floatRms + "\tFix: " + fixRms + "\tDelta: " + errRms);

        // 20*log10 of the RMS ratio equals the 10*log10 power ratio in the label; e.g. RMS 2.0
        // against an RMS delta of 0.02 gives 40 dB. Identical data makes errRms 0 and the SNR
        // infinite.
        double snr = 20 * Math.log10(floatRms/errRms);
        System.out.println("    SNR (10*log10(S/N)): " + snr + " dB" + " (" + n + " samples)");
        System.out.println();
    }

    /**
     * Prompt the user to choose a watch file relating to the specified description.
     * @param description Description of the watch file to choose
     * @return A BufferedReader of this file
     */
    private BufferedReader chooseWatchFile(String description) {

        // A Swing chooser, so a graphical display is needed.
        JFileChooser chooser = new JFileChooser();

        chooser.setDialogTitle("Select " + description);
        chooser.setApproveButtonText("Select");
        chooser.setApproveButtonToolTipText("Select CSV file for input.");

        chooser.setFileFilter(new FileNameExtensionFilter("CSV file", "csv"));
        // The starting directory is the most specific readable one that exists. The order is the
        // build directory, then a subdirectory named after the current month, then a day directory
        // inside it named as a two-digit day and weekday, such as "05-Monday". Month and weekday
        // names follow the default locale.
        String MAXCOMPILER_BUILD_DIR = System.getenv("MAXCOMPILER_BUILD_DIR");

        if (MAXCOMPILER_BUILD_DIR != null) {
            File maxcompilerBuildDir = new File(MAXCOMPILER_BUILD_DIR);
            if (maxcompilerBuildDir.exists() && maxcompilerBuildDir.isDirectory() && maxcompilerBuildDir.canRead()) {
                chooser.setCurrentDirectory(maxcompilerBuildDir);

                //Use todays time to try and find current builds.
                Calendar c = Calendar.getInstance();
                String monthPath = MAXCOMPILER_BUILD_DIR + File.separator + c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                File monthPathFile = new File(monthPath);

                if (monthPathFile.exists() && monthPathFile.isDirectory() && monthPathFile.canRead()) {
                    chooser.setCurrentDirectory(monthPathFile);
                    String datePath = monthPath + File.separator + String.format("%02d-%s", c.get(Calendar.DATE), c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
                    File datePathFile = new File(datePath);

                    if (datePathFile.exists() && datePathFile.isDirectory() && datePathFile.canRead()) {
                        chooser.setCurrentDirectory(datePathFile);
                    }

                } else {
                    //Fall back to a day-month-year directory
                    String datePath = String.format("%02d-%02d-%02d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
                    // Without a month directory, a DD-MM-YY directory is tried. Calendar.MONTH
                    // counts from 0, hence the + 1.
                    String datePathFull = MAXCOMPILER_BUILD_DIR + File.separator + datePath;
                    File datePathFullFile = new File(datePathFull);
                    if (datePathFullFile.exists() && datePathFullFile.isDirectory() && datePathFullFile.canRead()) {
                        chooser.setCurrentDirectory(datePathFullFile);
                    }
                }
            }
        }

        int returnVal = chooser.showOpenDialog(null);
        // Cancelling, or a dialog error, ends the whole run with an exception.
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            throw new RuntimeException("File selection aborted.");
        }
        File f = chooser.getSelectedFile();
        System.out.println(description + ": " + f.getAbsolutePath());
        try {
            return new BufferedReader(new FileReader(f));
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException("Error opening file", e);
        }
    }

    /**
     * Reads the first entry of the specified BufferedReader and uses the values to populate a map of names to indices
     * for all columns in the watch file.
     * @param reader Reader of the watch file
     * @return A Map<String, int> of all names to indices
     */
    private static Map<String,Integer> readColumnIndices(BufferedReader reader, List<List<Double>> dataList) {

        // The first line (tick number) is skipped, and the second supplies the names. A file with
        // fewer than two lines passes null to StringTokenizer, which throws NullPointerException.
        // A repeated name keeps its last index, but a column is still added for every token, so
        // indices stay aligned with the data.
        Map<String,Integer> indices = new TreeMap<String,Integer>();
        try {
            //Read public tick number entry
            String line = reader.readLine();
            //Read name, public name entry
            line = reader.readLine();
            StringTokenizer tokenizer = new StringTokenizer(line, ",");

            int n = 0;
            while (tokenizer.hasMoreTokens()) {
                //Append the watch name to the map
                indices.put(tokenizer.nextToken().trim(), n++);
                //Add a new column to the data set.
                dataList.add(new ArrayList<Double>());
            }
        }
        catch (IOException e) { throw new RuntimeException("Error parsing indices", e); }


        return indices;
    }

    /**
     * Check the two maps of indices and warn of any columns present in one and not the other
     * @param map1 Indices for first file
     * @param map2 Indices for second file
     */
    private static void warnMissingColumns(Map<String,Integer> map1, Map<String,Integer> map2) {

        for (Map.Entry<String,Integer> entry : map1.entrySet())
        {
            if (!map2.containsKey(entry.getKey())) {
                System.err.println("Warning - Column " + entry.getKey() + " not present in second file and will be " +
                        "excluded from comparison.");
            }
        }

        for (Map.Entry<String,Integer> entry : map2.entrySet())
        {
            if (!map1.containsKey(entry.getKey())) {
                System.err.println("Warning - Column " + entry.getKey() + " not present in first file and will be " +
                        "excluded from comparison.");
            }
        }

    }

    /**
     * Read the data in a file and store in a set of lists.
     * @param reader BufferedReader containing the appropriate watch data
     * @param dataList Target storage for the data.
     */
    private static void readWatchData(BufferedReader reader, List<List<Double>> dataList) {

        int n;
        try {
            String line = reader.readLine();
            while (line != null) {
                StringTokenizer tokenizer = new StringTokenizer(line, ",");
                // The column index restarts at 0 for each row.
                n = 0;

                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    // A field of a single space adds no value but still advances the column,
                    // keeping later values aligned. Fully empty fields are dropped by
                    // StringTokenizer and so shift later values one column left.
                    if (token.equals(" ") || token.equals("")) {
                        n++;
                        continue;
                    }
                    double val;
                    // Only "nan" becomes 0.0. "inf" or any other text parseDouble rejects aborts
                    // the whole read.
                    if (token.trim().equals("nan")) {
                        val = 0.0;
                    }
                    else {
                        val = Double.parseDouble(token);
                    }
                    // A row with more values than header names throws IndexOutOfBoundsException.
                    List<Double> columnList = dataList.get(n);
                    columnList.add(val);
                    n++;
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            throw new RuntimeException("Error reading file", e);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Error parsing number", e);
        }

    }

}
