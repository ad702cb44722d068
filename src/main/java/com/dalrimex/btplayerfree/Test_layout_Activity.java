/*
 * Shows three radio buttons with rb2 checked first. On each change, it logs the chosen label,
 * keeps it in proba, and updates row 2 of ScoreDBAdapter's table to skor 1, oruzje 1, kuca 2,
 * whatever button was picked. The database is opened and closed inside every change.
 */
package com.dalrimex.btplayerfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Test_layout_Activity extends Activity {
	
	private boolean rb0_checked;
	private boolean rb1_checked;
	private boolean rb2_checked;
	private ScoreDBAdapter db;
	String proba;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			db = new ScoreDBAdapter(this);
			 setContentView(R.layout.test_layout);
			 
				final RadioButton rb0,rb1,rb2;

				
				rb0 = (RadioButton) findViewById(R.id.radio0);
				rb1 = (RadioButton) findViewById(R.id.radio1);
				rb2 = (RadioButton) findViewById(R.id.radio2);
				
				
				
				// This happens before the listener is attached, so this first check triggers no
				// update.
				rb2.setChecked(true);
			
				
				rb0_checked = rb0.isChecked();
				rb1_checked = rb1.isChecked();
				rb2_checked = rb2.isChecked();
				rb0.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
					}
				});
				
				 db = new ScoreDBAdapter(getBaseContext());
				RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
				RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
					

			     @Override
			     public void onCheckedChanged(RadioGroup group, int checkedId) {
			    RadioButton radioButton = (RadioButton) findViewById(checkedId);
			    
			    String radioTekst = radioButton.getText().toString();
			    System.out.println("RADIO Text_"+radioTekst);
			    
			    proba = radioTekst;
			    db.open();
				// Returns false when row 2 does not exist, since update never creates it.
				if( db.updateWolf(2, 1, 1, 2)){
			        	System.out.println("Podaci su azurirani"); 
			         }else {
			        	System.out.println("Podaci nisu azurirani");
			         }
				db.close();
			 	
			  }
				};
				
				radioGroup.setOnCheckedChangeListener(radioListener);

		}
		
	}
