/*
 * Shows the agreement page by giving BaseActivity its content layout and top-menu resource.
 */
package com.garteno.yarnstreet.activity;

import com.garteno.yarnstreet.R;

public class AgreementActivity extends BaseActivity {
    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_agreement;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_agreement;
    }
}
