/*
 * Declares an activity that adds nothing beyond its base activity's startup.
 */
package com.wellevel.gmms;

import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;

/**
 * 이 클래스는 템플릿용입니다.
 */

public class __Template__ extends MXPBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
