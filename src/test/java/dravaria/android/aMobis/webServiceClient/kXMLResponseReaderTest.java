/*
 * Parses reply strings into a kXMLElement and fills a ResponseData through
 * kXMLResponseReader.parseResponse, checking how bad content is reported. The tests expect an
 * unknown response type or an unparsable number to turn the reply into an Error with a specific
 * error type. They expect malformed XML to throw kXMLParseException and parsed dates to carry no
 * milliseconds.
 */
package dravaria.android.aMobis.webServiceClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.util.kXML.kXMLParseException;
import dravaria.android.aMobis.webServiceData.MobisEnumerations;
import dravaria.android.aMobis.webServiceData.ResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class kXMLResponseReaderTest {

	/**
	 * The root element must parse before parseResponse runs, so broken XML throws here instead of
	 * producing an error response.
	 */
	private static ResponseData read(String reply) {
		kXMLElement root = new kXMLElement();
		root.parseString(reply);
		ResponseData response = new ResponseData();
		kXMLResponseReader.parseResponse(root, response);
		return response;
	}

	@Test
	public void anUnknownResponseTypeStopsTheReplyAndBrokenXmlIsRefused() {
		// "Maybe" is not a known response type. The test expects Error with InvalidResponseType,
		// and the Token element after the header is left unread, so the token stays null.
		ResponseData response = read("<Response><header><ResponseType>Maybe</ResponseType></header><Token>tok</Token></Response>");
		assertEquals(MobisEnumerations.ResponseType.Error, response.get_responseType());
		assertEquals(MobisEnumerations.ErrorType.InvalidResponseType, response.get_errorType());
		assertNull(response.get_token());

		try {
			// The header element is never closed, so parsing itself must throw.
			new kXMLElement().parseString("<Response><header></Response>");
			fail();
		} catch (kXMLParseException expected) {
		}
	}

	@Test
	public void aBrokenNumberMarksTheReplyAsAnErrorAndDatesKeepNoMilliseconds() {
		// "x1" cannot be read as a number, so the test expects the reply marked Error with
		// ErrorType Unknown instead of an exception.
		ResponseData response = read("<Response><header><ResponseType>OK</ResponseType></header><CurrentRelease>x1</CurrentRelease></Response>");
		assertEquals(MobisEnumerations.ResponseType.Error, response.get_responseType());
		assertEquals(MobisEnumerations.ErrorType.Unknown, response.get_errorType());

		// the same text always gives the same date: whole seconds
		assertEquals(0, kXMLResponseReader.generateDate("05.07.2026 10:20:30").getTime() % 1000);
	}
}
