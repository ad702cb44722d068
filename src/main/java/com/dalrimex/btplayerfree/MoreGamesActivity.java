/*
 * Shows three game buttons; a tap picks a game title by the view id and opens a market search URI
 * for it, leaving the store app to show the results.
 */
package com.dalrimex.btplayerfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * The maker's other games: each button opens the store's search for that game.
 */
public class MoreGamesActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_games_list);
		findViewById(R.id.button_moreGames_Poker).setOnClickListener(this);
		findViewById(R.id.button_moreGames_TicTacToe).setOnClickListener(this);
		findViewById(R.id.button_moreGames_SlideThisPuzzle).setOnClickListener(this);
	}

	public void onClick(View view) {
		String game;
		switch (view.getId()) {
		case R.id.button_moreGames_Poker:
			game = "Bluetooth Poker";
			break;
		case R.id.button_moreGames_TicTacToe:
			game = "Tic Tac Toe";
			break;
		// The SlideThisPuzzle button lands here, and so would any other view given this listener.
		default:
			game = "Slide This Puzzle";
			break;
		}
		// Uri.encode escapes the spaces, so "Tic Tac Toe" becomes q=Tic%20Tac%20Toe.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(game))));
	}
}
