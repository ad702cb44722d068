/*
 * Shows the preference screen from R.xml.preferences over a list background chosen from stored
 * data. onCreate makes the list transparent, reads every row from ScoreDBAdapter's getAllWolf
 * cursor and keeps the second column of the last row as the score. It then picks one of five
 * drawables for scores 1 to 5, or a default for any other value.
 */
package com.dalrimex.btplayerfree;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {
	
	/**
	 * Stays 0 when the table has no rows, which selects the default background.
	 */
	private int score;
	private int weapon;
	private ScoreDBAdapter db;

	public PreferencesActivity() {
        this.score = 0;
        this.weapon = 0;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        this.getListView().setBackgroundColor(0x00000000);
        // A zero cache hint stops the list from drawing an opaque fill over the background while
        // scrolling.
        getListView().setCacheColorHint(0);
               
        //RETRIVE DB VALUES
        db = new ScoreDBAdapter(getBaseContext());
        db.open();
        
        Cursor c = db.getAllWolf();
        // On an empty cursor moveToFirst returns false, so the loop is skipped.
        if (c.moveToFirst())
        {
        	do {
        		System.out.println("id: " + c.getString(0)
        				+ " Skor: "+c.getInt(1)
        				+ " Oruzje: "+c.getInt(2)
        				+ " Kuca: "+c.getString(3));
        		// Each row overwrites these fields, so only the last row's values remain.
        		this.score = c.getInt(1);
        		this.weapon = c.getInt(2);
        		
        	 }     	 	
        	 while (c.moveToNext());        	  
        }
        c.close();
        db.close();
        // END RETRIVE DB VALUES
    	  
        if(this.score == 1){
        	getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.trava));
        }       
        else if(this.score == 2){
        	getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.slika_2));
        }
        else if(this.score == 3){
        	getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.slika_3));
        }
        else if(this.score == 4){
        	getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.slika_4));
        }
        else if(this.score == 5){
        	getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.slika_5));
        }
        else{ 
        	// Reached for 0, negative or above-5 scores, e.g. an empty table.
        	getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.slika_test));
        }

    }
}
