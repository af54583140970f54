package com.minomex.wordtrain;

import android.os.Bundle;

import com.calderix.CaldeRix;

public class WordTrainActivity extends CaldeRix {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires super.onCreate first, so the CaldeRix base is ready before startGame.
		super.onCreate(savedInstanceState);
		
		startGame();
		
	}

}
