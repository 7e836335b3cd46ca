/*
 * Supplies the HTML pieces of an about footer: the about text, with the client id appended after a
 * line break in beta builds; a social-page link unless I18n reports it hidden; a forum line only
 * on Android in Russian; and a made-in line chosen by language. Each hidden piece is an empty
 * string, so callers can concatenate the pieces unconditionally.
 */
package support;

import config.GameSpeed;

import i18n.I18n;

import platform.Actor;

import yo.core.options.ClientInfo;

public final class FeedbackFooter {

	public final String getFooterText() {
		String text = Actor.instance.getAboutText();
		if (GameSpeed.beta) {
			text += "\n<br/>cid=" + ClientInfo.getClientId();
		}
		return text;
	}

	public final String getFacebookLink() {
		if (I18n.isFacebookHidden()) {
			return "";
		}
		return "Follow the project: <a href=\"http://facebook.com/weatherpane\" target=\"_blank\">facebook.com/weatherpane</a><br/>\n";
	}

	public final String getForumLink() {
		if (!Actor.instance.isAndroid()) {
			return "";
		}
		if (!I18n.isRussian()) {
			return "";
		}
		return "Задайте нам вопрос или сообщите о проблеме.\n    <a href=\"http://4pda.to/forum/index.php?showtopic=566120\" target=\"_blank\">Погода Weatherpane на 4PDA</a><br/>\n    <br/>\n    ";
	}

	public final String getMadeInLine() {
		return I18n.isRussian()
				? "Сделано в России, с любовью." : "Made in Russia with Love.";
	}
}
