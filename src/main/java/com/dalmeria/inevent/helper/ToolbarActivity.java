package com.dalmeria.inevent.helper;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.sromku.simple.fb.SimpleFacebook;

/**
 * Base of the screens with a toolbar: the layout's R.id.toolbar becomes the support action bar,
 * and its coordinator layout (for snackbars), toolbar shadow and empty/no-network overlays are
 * found when the content is set.
 */
public class ToolbarActivity extends AppCompatActivity
{
	public Fragment currentFragment;
	public Toolbar toolbar;
	public CoordinatorLayout coordinatorLayout;
	public View layoutEmpty;
	public TextView textEmptyText;
	public View layoutNoNetwork;
	public UnavailableContent unavailableContentHandler;
	public SimpleFacebook mSimpleFacebook;
	/**
	 * Set when a list of this screen is used to pick the target of a message.
	 */
	public boolean toSendMessage = false;
	private View toolbarShadow;

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		toolbarShadow = findViewById(R.id.toolbarShadow);
		layoutEmpty = findViewById(R.id.layoutEmpty);
		textEmptyText = (TextView) findViewById(R.id.textEmptyText);
		layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
	}

	public void setToolbarShadowVisibility(int visibility)
	{
		if (toolbarShadow != null)
			toolbarShadow.setVisibility(visibility);
	}

	public void setEmptyText(String text)
	{
		if (textEmptyText != null)
			textEmptyText.setText(text);
	}
}
