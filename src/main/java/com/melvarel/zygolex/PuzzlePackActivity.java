/*
 * An empty activity with no behaviour of its own beyond FragmentActivity.
 */
package com.melvarel.zygolex;

import android.support.v4.app.FragmentActivity;

public class PuzzlePackActivity extends FragmentActivity {

	public PuzzlePackActivity() {
	}

}
