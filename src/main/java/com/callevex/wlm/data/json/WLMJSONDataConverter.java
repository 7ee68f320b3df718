/*
 * Flattens a JSON object into ContentValues rows for the table named at construction. initParsing
 * picks the shape: an object with several keys, or a lone "link" key, becomes one row. A lone
 * "data" key, or a key found in WLMTables.hMapDbTablesMatchingNames, is unwrapped instead, and
 * each element of an array under it becomes its own row. JSONElementParser, JSONObjectParser and
 * JSONArrayParser recurse into one another. They share the depth counter mCurrentJSONObjectlevel
 * and the column prefix mLastParentName, so one converter should parse one source at a time. A
 * nested key mapped to a table of the same name as this converter's table is parsed into a child
 * converter, which the getSub methods read.
 */
package com.callevex.wlm.data.json;

import android.content.ContentValues;

import com.callevex.wlm.data.provider.WLMTables;
import com.callevex.wlm.utilities.Logging;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WLMJSONDataConverter {

	private static final String					initialMultipleContentToken = "data";
	/**
	 * Replaced every time a matching nested key is found, so only the last such child is kept.
	 */
	public WLMJSONDataConverter					subJSONParsing				= null;
	
	private Set<ContentValues>					mSetContentValues			= null;
	private String     							mDestinationTableName		= null;
	private final int							mDefaultMaxApplanedJSONObjectlevel ;
	
	/**
	 * Column prefix taken from the first field-mapped ancestor name; null means no prefix.
	 */
	private String								mLastParentName				= null;
	/**
	 * Starts at 0. It rises when the parser enters an object or an array element and falls on
	 * exit, and rows are cut at depth 0 or 1.
	 */
	private int 								mCurrentJSONObjectlevel 	;
	
	/**
	 * With a null or empty name, the set and table name stay null, and getSetContentValues returns
	 * null.
	 */
	public WLMJSONDataConverter(String pDestinationTableName)
	{
		mDefaultMaxApplanedJSONObjectlevel	= 1;
		mCurrentJSONObjectlevel				= 0;
		
		if (pDestinationTableName != null && pDestinationTableName.length() > 0)
		{		
			mSetContentValues		= new HashSet<ContentValues>();
			mDestinationTableName	= pDestinationTableName;
		}	
	}

	public String getDestinationTableName() {
		return mDestinationTableName;
	}

	public String getSubDestinationTableName() {
		return subJSONParsing != null ? subJSONParsing.getDestinationTableName() : null;
	}
	
	public Set<ContentValues> getSubSetContentValues() {
		return subJSONParsing != null ? subJSONParsing.getSetContentValues() : null;
	}
	
	public Set<ContentValues> getSetContentValues() {
		return mSetContentValues;
	}

	/**
	 * Rows are added to the existing set, and earlier rows are not cleared.
	 */
	public void setJSONSource(JSONObject pJson)
	{
		if (pJson != null)
			initParsing(pJson);
	}

	/**
	 * An empty string does nothing, and malformed JSON is logged and ignored.
	 */
	public void setJSONSource(String pJson)
	{
		try
		{
			if(pJson != null && pJson.length() > 0)
			{
				JSONObject mainTree = new JSONObject(pJson);
				initParsing(mainTree);
			}
		}
		catch (JSONException e)
		{
			Logging.e("setJSONSource exp=", e.toString());
		}
	}

	private void initParsing(JSONObject pJson)
	{
		int mainTreelength = pJson.length();
		
		// For example, {"id":1,"name":"x"} becomes one row with the columns id and name.
		if(mainTreelength > 1) // Json for single Object values
		{
			ContentValues singleObjectValues = new ContentValues(mainTreelength);
			JSONObjectParser(pJson, singleObjectValues);
			mSetContentValues.add(singleObjectValues);
		}
		else if (1 == mainTreelength && pJson.has("link"))
		{
			ContentValues singleObjectValues = new ContentValues(mainTreelength);
			JSONObjectParser(pJson, singleObjectValues);
			mSetContentValues.add(singleObjectValues);
		}
		else if (mainTreelength == 1)
		{
			try {
				
				String initialToken = null;
				
				// "data" takes priority. Otherwise, if several table keys are present, the one
				// visited last in the loop wins.
				if (pJson.has(initialMultipleContentToken))
				{
					initialToken = initialMultipleContentToken;
				}
				else
				{
					Set<String> keys = WLMTables.hMapDbTablesMatchingNames.keySet();
					
					for (String key : keys)
					{
						if (key != null && pJson.has(key))
						{
							initialToken = key;
						}
					}
				}
				
				if (initialToken != null)
				{
					// Unwrapped content starts at level 1, which makes each element of a top-level
					// array its own row. A single unwrapped object is one row, like an element.
					Object content = pJson.get(initialToken);
					ContentValues singleObjectValues = content instanceof JSONObject ? new ContentValues() : null;
					mCurrentJSONObjectlevel ++;											
					JSONElementParser(content, initialToken, singleObjectValues);
					mCurrentJSONObjectlevel --;
					if (singleObjectValues != null)
						mSetContentValues.add(singleObjectValues);
				}
			}
			catch (JSONException e)
			{
				// Resets the depth counter to its starting value so the next call begins at 0.
				mCurrentJSONObjectlevel = 0;
				Logging.e("initParsing exp=", e.toString());
			}
		}
	}

	private void JSONObjectParser(JSONObject pJson, ContentValues pCurrentObjectValues)
	{		
		if (pJson != null || JSONObject.NULL != pJson)
		{
			int jsonLength = pJson.length();
			
			if (jsonLength > 0)
			{
				Iterator<String> jsonNamesIterator = pJson.keys();

				while (jsonNamesIterator.hasNext())
				{
					String itemName = jsonNamesIterator.next();
					
					if (itemName != null && itemName.length() > 0)
					{
						// Mapped names never become columns. They are either parsed into a child
						// converter or skipped when their table differs from this one.
						if (WLMTables.hMapDbTablesMatchingNames.containsKey(itemName))
						{
							if (mDestinationTableName.equals(WLMTables.hMapDbTablesMatchingNames.get(itemName).name())) 
							{
								subJSONParsing = new WLMJSONDataConverter(WLMTables.hMapDbTablesMatchingNames.get(itemName).name());
								
								try {
										// Wrapping the value under its own key gives the child a
										// single mapped key, which its initParsing then unwraps.
										JSONObject subObject = new JSONObject();
										subObject.put(itemName, pJson.get(itemName));
										subJSONParsing.setJSONSource(subObject);
								}
								catch(JSONException e)
								{
									Logging.e("JSONObject Sub Parsing exp=", e.toString());
								}
							}
						}
						else
						{
							try 
							{
								JSONElementParser(pJson.get(itemName), itemName, pCurrentObjectValues);
							}
							catch(JSONException e)
							{
								Logging.e("JSONObject exp=", e.toString());
							}
						}								
					}
				}
			}
		}
	}

	private void JSONArrayParser(JSONArray pJsonArray, String pItemName, ContentValues pCurrentObjectValues)
	{
		if (pJsonArray != null || JSONObject.NULL != pJsonArray)
		{
			int arrayLength = pJsonArray.length();
			ContentValues multipleObjectValues;
			
			for (int i = 0; i < arrayLength ; ++i)
			{
				try
				{
					// At depth 0 or 1, each element gets a fresh row. Deeper arrays write into the
					// caller's row, and a later value with the same column name replaces an
					// earlier one. For example, {"data":[{"a":1},{"b":2}]} yields two rows.
					if (mCurrentJSONObjectlevel <= 1)
						multipleObjectValues = new ContentValues(arrayLength);
					else
						multipleObjectValues = pCurrentObjectValues;
					
					mCurrentJSONObjectlevel ++;
					JSONElementParser(pJsonArray.get(i), pItemName, multipleObjectValues);
					mCurrentJSONObjectlevel --;
					
					// Only elements parsed at row level are added. Because the set is a HashSet
					// and ContentValues compares by content, two identical rows are stored once.
					if (multipleObjectValues != null && mCurrentJSONObjectlevel <= 1)
						mSetContentValues.add(multipleObjectValues);
				} 
				catch (JSONException e) {
					Logging.e("JSONArray exp=",e.toString());
				}
			}
		}
	}

	private void JSONElementParser(Object pJsonElement, String pItemName, ContentValues pObjectValues)
	{
		if (pJsonElement != null) 
		{
			if (pJsonElement instanceof JSONObject)
			{
				// Entering an object counts as one level deeper. This affects prefixing and
				// whether nested arrays start new rows.
				mCurrentJSONObjectlevel ++;
				String parentName = mLastParentName;
				
				// The first field-mapped name seen becomes the prefix for nested scalars. For
				// example, parent "a" and field "b" are stored as "a_b". The prefix is restored
				// once that object or array has been parsed.
				if (mLastParentName == null)
				{
					if (mCurrentJSONObjectlevel >= 1 && WLMTables.mSetFieldMapping.contains(pItemName))
						mLastParentName = pItemName;
				}
				
				try 
				{
					JSONObjectParser((JSONObject) pJsonElement, pObjectValues);
				} catch (Exception e) {
					Logging.printException(e);
				}

				// Restores the prefix so that sibling keys after this object are not prefixed with
				// its name.
				mLastParentName = parentName;
				mCurrentJSONObjectlevel --;
			}
			else if (pJsonElement instanceof JSONArray)
			{
				String parentName = mLastParentName;
				if (mLastParentName == null)
				{
					if (mCurrentJSONObjectlevel >= 1 && WLMTables.mSetFieldMapping.contains(pItemName))
						mLastParentName = pItemName;
				}
				
				try 
				{
					JSONArrayParser((JSONArray) pJsonElement, pItemName, pObjectValues);
				} catch (Exception e) {
					Logging.printException(e);
				}
				
				mLastParentName = parentName;
			}	
			
			// Containers reach this block too, but none of the type checks below match them, so
			// only scalars are stored.
			if (pObjectValues != null)
			{
				if (mLastParentName != null)
				{
					if (mCurrentJSONObjectlevel >= 1)
					{ 
						pItemName = new StringBuilder().append(mLastParentName).append("_").append(pItemName).toString();
					}
				}
				
				try
				{	
			        // Only String, Integer, Boolean, Long and Double values are stored.
			        // JSONObject.NULL and any other type is dropped.
			        if (pJsonElement instanceof String) 
			        {
			        	String element = pJsonElement.toString();
			        	if(element != null) 
			        		pObjectValues.put(pItemName, element);
			        }
			        else if (pJsonElement instanceof Integer) 
			        {
			        	Integer element = ((Integer) pJsonElement).intValue();
			        	if(element != null) 
				        	pObjectValues.put(pItemName, element);
			        }
			        else if (pJsonElement instanceof Boolean) 
			        {
			        	Boolean element = ((Boolean) pJsonElement).booleanValue();
			        	if(element != null) 
				        	pObjectValues.put(pItemName, element);
			        }
			        else if (pJsonElement instanceof Long) 
			        {
			        	Long element = ((Long) pJsonElement).longValue();
			        	if(element != null) 
				        	pObjectValues.put(pItemName, element);
			        }
			        else if (pJsonElement instanceof Double) 
			        {
			        	Double element = ((Double) pJsonElement).doubleValue();
			        	if(element != null) 
			        		pObjectValues.put(pItemName, element);
			        }
				} 
		        catch(Exception e)
		        {
		        	Logging.printException(e);
		        }
			}
		}
	}

	public void displaySubContentValueMemberArray() {
	}
	
	/**
	 * Logs the size and contents of each row, then the total, under the tag FINAL. The numbering
	 * follows HashSet iteration order, so it does not reflect the order in the JSON.
	 */
	public void displayContentValueMemberArray() {

		if (mSetContentValues != null)
		{
			int nbContentValues = 0;

			Iterator<ContentValues> jsonNamesIterator = mSetContentValues.iterator();

			while (jsonNamesIterator.hasNext())
			{
				ContentValues cv = jsonNamesIterator.next();
				nbContentValues ++;

				Logging.i("FINAL", "(" + mDestinationTableName + ")" + "(" + nbContentValues + ")" + "  have (" + cv.size() + ") elements");
				Logging.i("FINAL", "(" + mDestinationTableName + ")" + "(" + nbContentValues + ")" + "  contains (" + cv.toString() + ")");
			}

			Logging.i("FINAL", "(" + mDestinationTableName + ")" + " contains : " + nbContentValues + " ContentValues object(s)");
		}
		else
			Logging.i("FINAL", "(" + mDestinationTableName + ") is NULL");
	}
	
}
