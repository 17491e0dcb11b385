/*
 * Merges the source and target CSV exports of one object into a new insert file, keyed by a
 * unique-ID column. execute splits the requested column list, and populateMap reads each file into
 * a map from unique ID to the selected values. generateFinalDataMap combines the two maps, and
 * generateOutputLines rebuilds CSV lines under a quoted header, which printToFile writes as the
 * InsertNew file in sourceFolder. Every path and column name comes from the setter-filled fields,
 * so the setters must run before execute.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;

public class ConfigDataMerging{
	String sourceFolder = null;
	String targetFile = null;
	String objectName = null;
	String fieldNames = null;
	String uniqueID = null;
	
	
	public void setSourceFolder(String sourceFolder) {
		this.sourceFolder = sourceFolder;
	}
	
	public void setTargetFile(String targetFile) {
		this.targetFile = targetFile;
	}
	
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	
	
	public void setFieldNames(String fieldNames) {
		this.fieldNames = fieldNames;
	}
	
	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
	
	
	public void execute() throws BuildException { 
		// Header cells are read with their surrounding double quotes, so the key name is quoted to
		// match them; the field keeps this quoted form after execute.
		uniqueID = "\""+uniqueID+"\"";
		// With objectName Account this reads AccountInsert.csv from sourceFolder.
		String sourceFile = sourceFolder + "/" + objectName + "Insert.csv";
		
		Map<String,List<String>> sourceData = new LinkedHashMap<String,List<String>>();
		Map<String,List<String>> targetData = new LinkedHashMap<String,List<String>>();
		Map<String,List<String>> finalDataMap = new LinkedHashMap<String,List<String>>();
		List<String> outputLines = new LinkedList<String>();
		
		List<String> fields = getFields(fieldNames);
		sourceData = populateMap(sourceFile,uniqueID,fields);
		targetData = populateMap(targetFile,uniqueID,fields);
		
		finalDataMap = generateFinalDataMap(sourceData, targetData);
		
		outputLines = generateOutputLines(fields, finalDataMap);
		
		printToFile(sourceFolder + "/" + objectName + "InsertNew.csv",outputLines);
		
	}
	
	
	private List<String> generateOutputLines(List<String> fields,Map<String,List<String>> finalDataMap) {
		List<String> outputLines = new LinkedList<String>();
		List<String> quotedFields = new LinkedList<String>();
		
		// Header names are written quoted, the same form getFieldIndex looks up; data values are
		// joined as read, so they keep whatever quotes the input had.
		for(String str:fields) {
			quotedFields.add("\""+str+"\"");
		}
		String record = String.join(",",quotedFields);
		
		outputLines.add(record);
		
		for(String key:finalDataMap.keySet()) {
			record = String.join(",",finalDataMap.get(key));
			outputLines.add(record);
		}
		
		return outputLines;
	}


	private static Map<String,List<String>> generateFinalDataMap(Map<String,List<String>> sourceData, Map<String,List<String>> targetData) {
		
		Map<String,List<String>> dataMap = new LinkedHashMap<String,List<String>>();
		// The HashSet collects each key once even when it is in both files, but its iteration
		// order is unrelated to file order, so output rows come out in that order.
		Set<String> uniqueIdSet = new HashSet<String>();
		
		uniqueIdSet.addAll(sourceData.keySet());
		uniqueIdSet.addAll(targetData.keySet());
		
		for(String key:uniqueIdSet) {
			Boolean sourceFlag = sourceData.keySet().contains(key);
			Boolean targetFlag = targetData.keySet().contains(key);
			
			if(sourceFlag&&targetFlag) {
				// Records present in both but differing are left out
				if(sourceData.get(key).equals(targetData.get(key))) { //Target records exists with no changes
					dataMap.put(key,targetData.get(key));
				}
				
			}else if(targetFlag) { //If only target record exists but not source record
				dataMap.put(key,targetData.get(key));
				
			}else { //If only source record exists but not target record
				dataMap.put(key,sourceData.get(key));
			}
			
		}
		return dataMap;
	}


	private List<String> getFields(String fieldNamesString) {
		List<String> fields = new LinkedList<String>();
		
		// String.split drops trailing empty strings, so a trailing comma adds no field; an empty
		// fieldNames string still yields one empty name.
		for(String str:fieldNamesString.split(",")) {
			fields.add(str);
		}
		return fields;
	}


	/**
	 * The first line must be the header. Rows are split on every comma, so a value holding a comma
	 * shifts the columns after it. If a unique ID repeats, the later row wins. A file that is
	 * missing or cannot be read fails the build.
	 */
	private Map<String,List<String>> populateMap(String fileName,String uniqueID,List<String> fields) {
		Map<String,List<String>> dataMap = new LinkedHashMap<String,List<String>>();
		
		try(BufferedReader br = new BufferedReader(new FileReader(fileName));) {
			
	    	String line = null;
	    	line = br.readLine(); //Removing header row and getting field index
	    	// LinkedHashMap keeps the fieldNames order, so every record lists its values in that
	    	// order; a name given twice keeps a single entry.
	    	Map<String,Integer> fieldIndexMap = getFieldIndex(line,fields);
	    	int uniqueIDIndex = getIndex(uniqueID,line); 
	   
	        while ((line = br.readLine()) != null) {
	        	// Cells are taken by header position; split drops trailing empty cells, so a row
	        	// ending in empty values has fewer cells than the header.
	        	String values[] = line.split(",");
	            List<String> record = new LinkedList<String>();
	            for(String field:fieldIndexMap.keySet()) {
	            	record.add(values[fieldIndexMap.get(field)]);
	            }
	            String uid = values[uniqueIDIndex];
	            
	            // The key includes its quotes, so the same ID in source and target matches only
	            // when both files quote it the same way.
	            dataMap.put(uid,new LinkedList<String>(record));
	            
	        }
	        br.close();
	        
		} catch (IOException e) {
			throw new BuildException(e);
		}
		return dataMap;
		
	}

	private Map<String,Integer> getFieldIndex(String line, List<String> fields) {
		Map<String,Integer> fieldIndexMap = new LinkedHashMap<String,Integer>();
		
		for(String field:fields) {
			fieldIndexMap.put("\""+field+"\"",getIndex("\""+field+"\"",line));
		}
		return fieldIndexMap;
	}
	

	private int getIndex(String columnName, String line) {
        // Returns the first position whose cell equals columnName exactly, quotes and case
        // included, or -1 when no header cell matches.
        int index = -1;

        String[] columns = line.split(",");

        for(int j = 0; j < columns.length; j++) {
            if(columns[j].equals(columnName)) {
                index = j;
                break;
            }
        }
        return index;
    }
	
	private void printToFile(String fileName,List<String> outputLines) {
		try(PrintWriter writer = new PrintWriter(new FileWriter(fileName));){
			
			for(String str:outputLines) {
				writer.println(str);
			}
			// PrintWriter swallows IOExceptions and only sets an error flag, so the flag is
			// checked after close, which flushes the buffered lines.
			writer.close();
			if(writer.checkError()) {
				throw new IOException("Could not write " + fileName);
			}
		} catch (IOException e) {
			throw new BuildException(e);
		}
		
		
	}
	
}
