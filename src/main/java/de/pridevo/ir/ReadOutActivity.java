/*
 * Hosts IRAdapterFragment for a readout and returns its result to the caller as the activity
 * result. When no extras are given, the fragment gets read_json set to true. One callback returns
 * the JSON as text under RESULT. The other returns a content URI of the stored DeviceMemory row,
 * with read permission granted.
 */
package de.pridevo.ir;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.pridevo.cloudcontract.CloudContract;

import org.json.JSONObject;

public class ReadOutActivity extends AppCompatActivity implements
		IRAdapterFragment.ReadoutCallback {

	public static final String RESULT = "json";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readout);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
			extras.putBoolean("read_json", true);
		}
		IRAdapterFragment fragment = new IRAdapterFragment();
		fragment.setArguments(extras);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frameContent, fragment).commit();
	}

	@Override
	public void onReadoutFinished(JSONObject json) {
		Intent intent = new Intent();
		intent.putExtra(RESULT, json.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onReadoutFinished(long id) {
		// The provider's MIME type is added so the receiver knows what the URI holds.
		Uri uri = Uri.withAppendedPath(CloudContract.DeviceMemory.URI, Long.toString(id));
		Intent intent = new Intent();
		intent.setDataAndType(uri, getContentResolver().getType(uri));
		// Lets the caller open the returned URI even without its own permission for the provider.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setResult(RESULT_OK, intent);
		finish();
	}

}
