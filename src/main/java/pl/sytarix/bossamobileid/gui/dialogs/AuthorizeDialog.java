/*
 * Fills a confirmation dialog from a QR code challenge, with the content chosen in onPrepare by
 * challenge type. Money transfer types and every non-QR challenge go through fillConfirmation,
 * which builds the confirmation sentence from the digits of the tan code. Any other QR challenge
 * gets its own layout: the recipient, the tan code shown as a dash-grouped account number, and the
 * amount shown in whole units with two decimal digits.
 */
package pl.sytarix.bossamobileid.gui.dialogs;

import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import otp.challenge.ChallengeType;
import app.challenge.qrcode.QrCodeChallenge;
import pl.sytarix.bossamobileid.R;
import pl.sytarix.smartforms.SmartActivity;
import pl.sytarix.smartforms.SmartDialog;
import pl.sytarix.smartforms.TextAlignment;

public class AuthorizeDialog extends SmartDialog {

	private QrCodeChallenge transaction;

	public AuthorizeDialog(int dialogId, SmartActivity parent, QrCodeChallenge transaction) {
		super(dialogId, parent);
		this.transaction = transaction;
		setIconResource(R.drawable.authorize);
		setPositiveButton(R.string.ok);
		setNegativeButton(R.string.cancel);
	}

	@Override
	public void onPrepare() {
		ChallengeType challengeType = transaction.getChallengeType();
		// A non-QR challenge gets only the confirmation text. A QR money transfer gets the same
		// text, then replaces the title with the source account and appends the challenge content.
		if (transaction.isQrCode()) {
			if ((challengeType == ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER) || (challengeType == ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER_AMOUNT_CONFIRM)) {
				fillConfirmation(challengeType);
				setTitle(transaction.getSourceAccount());
				setIconResource(R.drawable.authorize);
				appendMessage("\n");
				appendMessage(transaction.getContent());
			} else {
				setLeftAlignedMessage(R.string.own_account_operation);
				setTitle(R.string.own_account_operation);

				setLeftAlignedMessage(R.string.owner);
				appendMessage(transaction.getRecipient());

				setMessage(R.string.account);
				String numer_konta = transaction.getTanCode();

				SpannableStringBuilder ssb = new SpannableStringBuilder(numer_konta);
				int len = numer_konta.length();
				// For a six-character code, "123456" becomes "12-...-3456". Longer codes get a
				// dash after the first two digits and then after every four, since each step of 5
				// skips four digits plus the inserted dash: "12345678901" becomes
				// "12-3456-7890-1".
				if (len == 6) {
					ssb.insert(2, "-...-");
				} else {
					for (int i = 2; i < ssb.length(); i = i + 5) {
						ssb.insert(i, "-");
					}
					if (isPortrait()) {
						// Index 17 falls just after the fourth group ("12-3456-7890-1234"), so the
						// rest continues on an indented new line in portrait.
						ssb.insert(17, "\n    ");
					}
				}
				appendMessage(ssb);

				setMessage(R.string.amount);
				long amount = transaction.getAmount();
				// The amount is held in hundredths. Dividing by 100 gives the whole units, and the
				// remainder below gives the two decimal digits.
				long gr = amount / 100;
				StringBuffer f_gr = new StringBuffer(Long.toString(gr));
				// This inserts a space every three digits, counted from the right. Each inserted
				// space lengthens the buffer by one, hence the step of 4. For example, 1234567
				// becomes "1234 567" and then "1 234 567".
				for (int i = 3; i < f_gr.length(); i = i + 4) {
					f_gr.insert(f_gr.length() - i, ' ');
				}
				long gr_m = amount % 100;
				f_gr.append(',');
				// Pads single-digit hundredths, so an amount of 5 formats as "0,05 PLN" and
				// 123456789 formats as "1 234 567,89 PLN".
				if (gr_m < 10) {
					f_gr.append('0');
				}
				f_gr.append(Long.toString(gr_m)).append(" PLN");
				appendMessage(f_gr.toString());

			}
		} else {
			fillConfirmation(challengeType);
		}
	}

	private void fillConfirmation(ChallengeType challengeType) {
		if ((challengeType == ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER) || (challengeType == ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER_AMOUNT_CONFIRM)) {
			setTitle(R.string.confirm_money_transfer);
		} else {
			setLeftAlignedMessage(R.string.confirm_own_account_operation);
			setTitle(R.string.own_account_operation);
		}
		String d_m = transaction.getTanCode();
		// The first two digits, plus one, give the first number in the confirmation text. The
		// amount-confirm type adds a further 100, so "07..." yields 8, or 108 for that type.
		int nr_dnia = Integer.parseInt(d_m.substring(0, 2)) + 1;
		if (transaction.getChallengeType() == ChallengeType.CHALLENGE_TYPE_MONEY_TRANSFER_AMOUNT_CONFIRM) {
			nr_dnia = nr_dnia + 100;
		}
		// digits 2..5 hold a day count starting at 1 January 2013 (CET)
		int dayCount = Integer.parseInt(d_m.substring(2, 6));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("CET"));
		Calendar tmp = Calendar.getInstance(TimeZone.getTimeZone("CET"));
		tmp.set(Calendar.YEAR, 2013);
		tmp.set(Calendar.MONTH, 0);
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		tmp.set(Calendar.HOUR_OF_DAY, 0);
		// Only the year, month, day and hour are set, so the minutes and seconds of the current
		// time remain. The formatter prints only the day, so they never show.
		long date = tmp.getTime().getTime();
		// Adds whole 24-hour steps in milliseconds. With a dayCount of 31, the base day moves
		// forward 31 days.
		date += 86400000L * dayCount;
		Date d = new Date();
		d.setTime(date);
		cal.setTime(d);
		// cal only supplies the time zone here, so the printed day is computed in the same zone as
		// the base day.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		sdf.setTimeZone(cal.getTimeZone());
		String dateString = sdf.format(d);
		String fmtS = getContext().getResources().getString(R.string.money_transfer_confiration_text);
		String zrealizujc = String.format(fmtS, nr_dnia, dateString);
		setAlignedText(zrealizujc, TextAlignment.CENTER);
	}
}
