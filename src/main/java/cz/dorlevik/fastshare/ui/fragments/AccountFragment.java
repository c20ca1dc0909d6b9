/*
 * Shows the user's name, e-mail and credit, and opens a credit purchase page in the browser. While
 * its view exists the fragment is a credit listener of the shared UserManager. onResume asks
 * UserManager to load the credit, and onCredit writes the result into the credit text. The first
 * values come from the cached user in onViewCreated.
 */
package cz.dorlevik.fastshare.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.storage.FormatUtils;
import cz.dorlevik.fastshare.models.ValueInfo;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.services.account.task.CreditCallback;

import java.util.Locale;

public class AccountFragment extends BaseFragment implements CreditCallback {

	private TextView usernameText;
	private TextView emailText;
	private TextView creditText;
	private Button buyCreditButton;

	public static AccountFragment newInstance() {
		return new AccountFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_account, container, false);

		getActivity().setTitle(getString(R.string.menu_my_account).toUpperCase(Locale.getDefault()));

		usernameText = (TextView) v.findViewById(R.id.username);
		emailText = (TextView) v.findViewById(R.id.email);
		creditText = (TextView) v.findViewById(R.id.credit);
		buyCreditButton = (Button) v.findViewById(R.id.button_buy_credit);

		// Paired with the removal in onDestroyView, so credit updates are only received while
		// these views exist.
		UserManager.getInstance().addCreditListener(this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UserManager.getInstance().removeCreditListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();

		UserManager.getInstance().loadCredit();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The fields assigned in onCreateView are ready here because onViewCreated runs right
		// after it.
		super.onViewCreated(view, savedInstanceState);

		getActivity().setTitle(getString(R.string.menu_my_account).toUpperCase(Locale.getDefault()));

		usernameText.setText(UserManager.getInstance().getUser().getUserName());
		emailText.setText(UserManager.getInstance().getUser().getEmail());
		// The amount is converted to long and scaled by 1000000 before FormatUtils.formatSize; for
		// example, amount 5 becomes 5000000.
		creditText.setText(FormatUtils.formatSize(Long.valueOf(UserManager.getInstance().getUser().getCredit().getAmount()) * 1000000L, true));

		buyCreditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final String lang = Locale.getDefault().getLanguage();

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				// The page receives the user's hash and the device language code, such as "cs" or
				// "en", in its query string.
				intent.setData(Uri.parse(String.format(Locale.getDefault(), "https://fastshare.cz/api/l.php?h=%s&lang=%s", UserManager.getInstance().getUser().getHash(), lang)));
				startActivity(intent);
			}
		});


	}

	/**
	 * Task start, completion and failure are ignored; only onCredit changes the screen.
	 */
	@Override
	public void onStarted(String taskId) {

	}

	@Override
	public void onComplete(String taskId) {

	}

	@Override
	public void onFailure(String taskId, AppException error) {

	}

	@Override
	public void onCredit(ValueInfo value) {

		// Null before onCreateView has assigned the view.
		if (creditText != null) {
			creditText.setText(FormatUtils.formatSize(Long.valueOf(value.getAmount()) * 1000000L, true));
		}
	}
}
