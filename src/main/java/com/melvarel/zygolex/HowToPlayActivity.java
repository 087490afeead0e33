package com.melvarel.zygolex;

/**
 * The How To Play page, a plain HTML asset, shown as AboutActivity shows its own.
 */
public class HowToPlayActivity extends AboutActivity {

	public HowToPlayActivity() {
		super(R.layout.howtoplay_activity, R.id.webViewHowToPlay, "file:///android_asset/howtoplay.html");
	}
}
