/*
 * Rewrites the first column of an object's insert CSV so that old record IDs become the IDs the
 * same records carry in a target export, matched through a unique-ID column. execute reads the
 * source file into a map from old ID to key value and reads the target file into a map from key
 * value to ID. mapOldIDtoNew chains the two maps. processRecordFile then copies the source file
 * with each first cell swapped, and printToFile writes the result as the Upsert file in
 * sourceFolder. Intermediate maps and lines are printed to standard output.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

public class UpsertCustomSettings {

	String objectName = null;
	String uniqueID = null;
	String sourceFolder = null;
	String targetFile = null;

	public void setObjectName(String object) {
		this.objectName = object;
	}

	public void setUniqueID(String extId) {
		this.uniqueID = extId;
	}

	public void setSourceFolder(String source) {
		this.sourceFolder = source;
	}

	public void setTargetFile(String target) {
		this.targetFile = target;
	}

	public Map<String, String> readSourceOrgIds(String filename, String uniqueID) {
		Map<String, String> idToNameMap = new HashMap<String, String>();

		try (BufferedReader br = new BufferedReader(new FileReader(filename));) {

			String line = null;
			line = br.readLine();
			int uniqueIdIndex = getIndex(uniqueID, line);

			System.out.println("UNIQUE ID :: " + uniqueID);
			System.out.println("UNIQUE ID INDEX " + uniqueIdIndex);
			System.out.println(line);

			while ((line = br.readLine()) != null) {
				String values[] = line.split(",");
				// Maps the first cell, taken as the old ID, to the unique-ID cell; a repeated
				// first cell keeps the later row, and cells keep their quotes.
				idToNameMap.put(values[0], values[uniqueIdIndex]);
			}

			System.out.println(idToNameMap);
			br.close();

		} catch (IOException e) {
			throw new BuildException(e);
		}
		return idToNameMap;
	}

	public Map<String, String> readTargetOrgIds(String filename) {
		Map<String, String> nameToIdMap = new HashMap<String, String>();

		try (BufferedReader br = new BufferedReader(new FileReader(filename));) {

			String line = null;
			line = br.readLine();

			while ((line = br.readLine()) != null) {
				String values[] = line.split(",");
				// The target file is read by position: the first column is the ID and the second
				// is the key value, whatever its header says; a key seen twice keeps the last ID.
				nameToIdMap.put(values[1], values[0]);
			}

			System.out.println(nameToIdMap);
			br.close();

		} catch (IOException e) {
			throw new BuildException(e);
		}
		return nameToIdMap;
	}

	public Map<String, String> mapOldIDtoNew(Map<String, String> idToNameMap, Map<String, String> nameToIdMap) {
		Map<String, String> oldToNewIdMap = new HashMap<String, String>();

		// For example, a source row with ID "a01" and key "K1", plus a target row "b07","K1",
		// gives "a01" mapped to "b07"; a key absent from the target maps to null.
		for (String key : idToNameMap.keySet()) {
			String val = nameToIdMap.get(idToNameMap.get(key));

			oldToNewIdMap.put(key, val);
		}
		
		
		System.out.println(oldToNewIdMap);

		return oldToNewIdMap;
	}

	public void execute() throws BuildException {
		// The key name is quoted to match header cells, which are read with their quotes.
		uniqueID = "\"" + uniqueID + "\"";
		System.out.println("OBJECT :" + objectName);
		System.out.println("UNIQUE ID" + uniqueID);

		String sourceFile = sourceFolder + "/" + objectName + "Insert.csv";
		String upsertFile = sourceFolder + "/" + objectName + "Upsert.csv";
		Map<String, String> idToNameMap = readSourceOrgIds(sourceFile, uniqueID);
		Map<String, String> nameToIdMap = readTargetOrgIds(targetFile);

		Map<String, String> oldToNewIdMap = mapOldIDtoNew(idToNameMap, nameToIdMap);

		List<String> outputLines = processRecordFile(sourceFile, uniqueID, oldToNewIdMap);

		for (String str : outputLines) {
			System.out.println(str);
		}

		printToFile(upsertFile, outputLines);

	}

	private void printToFile(String fileName, List<String> outputLines) {
		try (PrintWriter writer = new PrintWriter(new FileWriter(fileName));) {

			for (String str : outputLines) {
				writer.println(str);
			}
			writer.close();
			if (writer.checkError()) {
				throw new IOException("Could not write " + fileName);
			}
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}

	private List<String> processRecordFile(String filename, String uniqueID, Map<String, String> oldToNewIdMap) {

		List<String> outputLines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(filename));) {

			String line = null;
			line = br.readLine(); // Header row is copied unchanged
			getIndex(uniqueID, line);
			
			outputLines.add(line);
			
			while ((line = br.readLine()) != null) {
				String values[] = line.split(",");
				String newId = oldToNewIdMap.get(values[0]);
				
				// Rows with no match, including the null entries from mapOldIDtoNew, get an empty
				// quoted value in place of the ID.
				if(newId==null) {
					newId = "\"\"";
				}
				values[0] = newId;
				
				// Rejoining with commas rebuilds the row, but split has dropped trailing empty
				// cells, so those are not written back.
				line = String.join(",", values);
				
				outputLines.add(line);
			}
			br.close();

		} catch (IOException e) {
			throw new BuildException(e);
		}
		
		return outputLines;
	}

	private int getIndex(String columnName, String line) {
		int index = -1;

		String[] columns = line.split(",");

		for (int j = 0; j < columns.length; j++) {
			if (columns[j].equals(columnName)) {
				index = j;
				break;
			}
		}
		return index;
	}
}
