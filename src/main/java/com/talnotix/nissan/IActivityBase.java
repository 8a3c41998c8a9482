/*
 * Launch and restart operations shared by the activity base and the fragment base.
 */
package com.talnotix.nissan;

import android.content.Intent;

public interface IActivityBase {

	void startIntent(Intent intent, Boolean isFinish);
	
    NextActivity nextActivity(Class className);

    void restart();

}
