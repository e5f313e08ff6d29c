/*
 * Keeps one process-wide run-code state and passes it to the native layer: the RunCode_On key
 * turns AuthJNI anti-section on, and any other value turns it off. The singleton starts in the On
 * state, and loadABTest puts it back to On.
 */
package com.yy.udbauth.monitor;

import com.yy.udbauth.AuthJNI;

public class ABTestManager {
    public static final String KEY_RUNCODE_A = "RunCode_Off";
    public static final String KEY_RUNCODE_B = "RunCode_On";
    private String mState = KEY_RUNCODE_B;
    private static ABTestManager mIns = new ABTestManager();

    private ABTestManager() {
        setRunCodeState(KEY_RUNCODE_B);
    }

    public static ABTestManager getInstance() {
        return mIns;
    }

    public void init(String appKey, String yyid, long uid) {

    }

    public void loadABTest() {
        setRunCodeState(KEY_RUNCODE_B);
    }

    public void setRunCodeState(String state) {
        mState = state;
        // The match is exact and case-sensitive, and state must be non-null, or this throws after
        // mState has already been changed.
        if (state.equals(KEY_RUNCODE_B)) {
            AuthJNI.setAntiSectionEnable(true);
        } else {
            AuthJNI.setAntiSectionEnable(false);
        }
    }

    public String getState() {
        return mState;
    }
}
