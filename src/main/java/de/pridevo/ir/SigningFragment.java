package de.pridevo.ir;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.pridevo.signing.SigningView;

/**
 * Unterschriftsfeld mit Speichern und Löschen; zeigt die Unterschrift aus dem Argument "signing".
 */
public class SigningFragment extends Fragment implements View.OnClickListener {

	public interface SigningCallback {
		void onSigningSaved(String signing);

		void onSigningDeleted();
	}

	private SigningView signingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signing, container, false);
		signingView = (SigningView) view.findViewById(R.id.signingView);
		view.findViewById(R.id.buttonSave).setOnClickListener(this);
		view.findViewById(R.id.buttonDelete).setOnClickListener(this);

		Bundle args = getArguments();
		String signing = args != null ? args.getString("signing") : null;
		if (!TextUtils.isEmpty(signing)) {
			signingView.setSign(signing);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		SigningCallback callback = (SigningCallback) getActivity();
		if (v.getId() == R.id.buttonSave) {
			callback.onSigningSaved(signingView.getSign());
		} else if (v.getId() == R.id.buttonDelete) {
			callback.onSigningDeleted();
		}
	}
}
