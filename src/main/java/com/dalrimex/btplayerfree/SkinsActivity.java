/*
 * Lets the user pick one of six background skins, each tied to a number 0–5 that is stored as skor
 * through ScoreDBAdapter. On create, the activity reads every row and keeps the last row's skor
 * and oruzje, then checks the matching button and sets the window background. Checking a button
 * changes the background and the pending number at once. The button click saves that number, then
 * starts FullPlaybackActivity and finishes. The database is opened and closed around each use.
 */
package com.dalrimex.btplayerfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SkinsActivity extends Activity {
	private boolean rb0_checked;
	private boolean rb1_checked;
	private boolean rb2_checked;
	private boolean rb3_checked;
	private boolean rb4_checked;
	private boolean rb5_checked;
	private ScoreDBAdapter db;
	/**
	 * Skin number; it starts at 0, so an empty table selects Blue Chrome with the slika_test
	 * background.
	 */
	private int score = 0;
	/**
	 * Takes the oruzje value of the last row read; 0 means nothing is stored yet, so the click
	 * inserts a row rather than updating one.
	 */
	private int i = 0;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			 setContentView(R.layout.skins);
			 
				final RadioButton rb0,rb1,rb2,rb3,rb4,rb5;

				
				rb0 = (RadioButton) findViewById(R.id.radio0);
				rb1 = (RadioButton) findViewById(R.id.radio1);
				rb2 = (RadioButton) findViewById(R.id.radio2);
				rb3 = (RadioButton) findViewById(R.id.radio3);
				rb4 = (RadioButton) findViewById(R.id.radio4);
				rb5 = (RadioButton) findViewById(R.id.radio5);
				
				
				rb2.setChecked(true);
			
				
				rb0_checked = rb0.isChecked();
				rb1_checked = rb1.isChecked();
				rb2_checked = rb2.isChecked();
				rb3_checked = rb0.isChecked();
				rb4_checked = rb1.isChecked();
				rb5_checked = rb2.isChecked();
				 db = new ScoreDBAdapter(getBaseContext());
				 db.open();
					// Every row overwrites score and i, so the last row in cursor order wins; e.g.
					// rows (id 1, skor 4) and (id 2, skor 2) give score 2.
					Cursor c = db.getAllWolf();
			        if (c.moveToFirst())
			        {
			            do {
			            	score=c.getInt(1);
			            	i=c.getInt(2);
			            	System.out.println("id: " + c.getString(0) + " Skor: " + c.getInt(1) + " Oruzje: " + c.getInt(2) + " Kuca: " + c.getString(3));
			            } while (c.moveToNext());
			        }
					c.close();
					db.close();
					
			        // Maps score to button and background: 0 rb0 slika_test, 4 rb1 slika_4, 2 rb2
			        // slika_2, 5 rb3 slika_5, 1 rb4 trava, 3 rb5 slika_3; any other value matches
			        // none, leaving rb2 checked and the default background.
			        if(score==0){
						rb0.setChecked(true);
						getWindow().setBackgroundDrawableResource(R.drawable.slika_test);
						}
						
					if(score==4){
						rb1.setChecked(true);
						getWindow().setBackgroundDrawableResource(R.drawable.slika_4);
						}
					if(score==2)
					{
						rb2.setChecked(true);
						getWindow().setBackgroundDrawableResource(R.drawable.slika_2);
						}
						
					if(score==5)
					{	rb3.setChecked(true);
						getWindow().setBackgroundDrawableResource(R.drawable.slika_5);
						}
						
					if(score==1)
					{	rb4.setChecked(true);
						getWindow().setBackgroundDrawableResource(R.drawable.trava);
						}
						
					if(score==3)
					{	rb5.setChecked(true);
						getWindow().setBackgroundDrawableResource(R.drawable.slika_3);
						}
						
				
				RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
				
				RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
					

			     @Override
			     public void onCheckedChanged(RadioGroup group, int checkedId) {
			    // Finds the skin by the checked button's visible text, so these strings must match
			    // the layout labels exactly; an unmatched label changes neither score nor
			    // background.
			    RadioButton radioButton = (RadioButton) findViewById(checkedId);
			    
			    String radioTekst = radioButton.getText().toString();
			    
			    // Each label's number must match the restore mapping in onCreate; e.g. Black Grid
			    // sets 4, which checks rb1 on the next launch.
			    if(radioTekst.equals("Blue Chrome")){
					getWindow().setBackgroundDrawableResource(R.drawable.slika_test);
					score=0;
				}
				if(radioTekst.equals("Black Grid")){
					getWindow().setBackgroundDrawableResource(R.drawable.slika_4);
					
					score=4;
				}
				if(radioTekst.equals("Grunge"))
				{
					getWindow().setBackgroundDrawableResource(R.drawable.slika_2);
					score=2;
				}
				if(radioTekst.equals("Halftone Blue"))
				{
					getWindow().setBackgroundDrawableResource(R.drawable.slika_5);
					score=5;
				}
				if(radioTekst.equals("Halftone Green"))
				{
					getWindow().setBackgroundDrawableResource(R.drawable.trava);
					score=1;
				}
				if(radioTekst.equals("Halftone Orange"))
				{
					getWindow().setBackgroundDrawableResource(R.drawable.slika_3);
					score=3;
				}
				
			  }
				
				};
				
				// The listener is attached only after the stored skin is restored, so the
				// setChecked calls above do not fire it.
				radioGroup.setOnCheckedChangeListener(radioListener);
				
				Button btnClick = (Button) findViewById(R.id.button1);
				btnClick.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						
						
						System.out.println("eseses"+score);
						
					
						
							// With no stored row, the click inserts one with oruzje 1 and sets i
							// to 1; otherwise it updates row id 1. That is the first row of a
							// fresh table, and the update saves nothing if that row is absent.
							if(i==0){
								db.open();
								db.insertWolf(score, 1, 1);
							      
							    System.out.println("Podaci su pppppp");
							    i=1;
							    
								db.close();}
							    
						else{
							System.out.println("Podaci ddddd");
							db.open();
							 if( db.updateWolf(1, score, 1, 1)){
							        	System.out.println("Podaci su azurirani"); 
							         }else {
							        	System.out.println("Podaci nisu azurirani");
							         }
							
							db.close();}
							
							
						
						
						// This local Intent named i hides the int field i inside onClick.
						Intent i = new Intent(SkinsActivity.this, FullPlaybackActivity.class);
						startActivity(i);
						// Finishing removes this screen, so Back from playback does not return to
						// it.
						SkinsActivity.this.finish();
					}
				});

		}
	        
	}
