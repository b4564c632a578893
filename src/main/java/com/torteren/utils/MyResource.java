/*
 * Looks up Android resources by name or id and turns any failure into a default: -1 for an id, an
 * empty string for text, 0 for a dimension.
 */
package com.torteren.utils;

import android.content.Context;

public class MyResource {
	public static int get(Context context, String pVariableName, String pResourcename) {
	    int variableResourceId = -1;
	    
		try {
			// An empty name skips the lookup and returns -1, while a name with no match gets
			// getIdentifier's own 0.
			if(!pVariableName.equals(""))
			{
				variableResourceId = context.getResources().getIdentifier(pVariableName, pResourcename, context.getPackageName());       
			}

		} catch (Exception e) {
			
		}
		
		return variableResourceId;		
	}
	
	public static String getString(Context context, int pVariableId) 
	{
		String var = "";
		
	    try {
			var = context.getResources().getString(pVariableId);
			
		} catch (Exception e) {
			
		}
		
	    return var;		
	}	
	
	public static float getDimen(Context context, int pVariableId) 
	{
		float var = 0f;
		
	    try {
			// The dimension is converted to whole pixels and then widened to float.
			var = context.getResources().getDimensionPixelSize(pVariableId);
			
		} catch (Exception e) {
			
		}
		
	    return var;		
	}
}
