package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The wire form of the market records and the number codec beneath it. */
public class MarketRecordTest {

    @Test
    public void codecWritesWholeNumbersScaledAndReadsBackEveryValue() {
        assertEquals("b15", NumberCodec.format(1500));
        assertEquals(1500L, NumberCodec.parseLong("1500"));
        assertEquals(1000000000000L, NumberCodec.parseLong(NumberCodec.format(1e12)));
        assertEquals(12.3f, (float) NumberCodec.parseDouble(NumberCodec.format(12.3f)), 0f);
        assertEquals(-0.0125, NumberCodec.parseDouble(NumberCodec.format(-0.0125)), 0);
    }

    @Test
    public void codecRejectsAnEmptyOrBadField() {
        for (String bad : new String[] { "", "b", "bx", "1.5" }) {
            try {
                NumberCodec.parseLong(bad);
                fail("accepted \"" + bad + "\"");
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void quoteParsedFromWireFieldsEncodesTheSameFields() throws Exception {
        StockQuote quote = new StockQuote("ABC", null, "Abc Co", 1);
        quote.applyFields(3, new String[] { "C12.5", "Db15", "F12.25" });

        String message = quote.encodeDelta(null, 3, false, false);

        assertTrue(message, message.contains("\u0019C12.5"));
        assertTrue(message, message.contains("\u0019Db15"));
        assertTrue(message, message.contains("\u0019F12.25"));
    }

    @Test
    public void deltaCarriesOnlyWhatChanged() throws Exception {
        StockQuote quote = new StockQuote("ABC", null, "Abc Co", 1);
        quote.applyFields(3, new String[] { "C12.5", "Db15" });
        StockQuote previous = (StockQuote) quote.clone();
        assertNull(quote.encodeDelta(previous, 3, false, false));

        quote.applyFields(3, new String[] { "C13" });
        String delta = quote.encodeDelta(previous, 3, false, false);

        assertTrue(delta, delta.contains("\u0019C13"));
        assertFalse(delta, delta.contains("\u0019D"));
    }

    @Test
    public void priceBandDeltaWithItsCountUnchangedKeepsTheOtherParts() throws Exception {
        StockQuote quote = new StockQuote("ABC", null, "Abc Co", 1);
        quote.applyFields(3, new String[] { "[5,100,1.5" });
        quote.applyFields(3, new String[] { "[,200," });

        ScoreRecord band = quote.cashFlows.get(0.0);
        assertEquals(5, band.count);
        assertEquals(200L, band.timestamp);
    }

    @Test
    public void recordsDecodeWhatTheirOwnEncodersLeaveOut() throws Exception {
        ObjectDefinition sent = new ObjectDefinition();
        sent.uid = "1120";
        sent.title = "TDWL";
        sent.vertices[0] = 1.5f;
        sent.vertices[2] = 3.5f;
        String message = sent.encodeChanges(null);
        ObjectDefinition received = new ObjectDefinition("TDWL", null, "1120", 1, 0);
        received.parseEntries(message.substring(message.lastIndexOf("\u001c3\u0002") + 3).split("\u0019"));
        assertEquals(1.5f, received.vertices[0], 0f);
        assertEquals(3.5f, received.vertices[2], 0f);

        TradeRecord trade = new TradeRecord("TDWL", null, "1120", 1, 0);
        trade.decodeFields(new String[] { "E1", "C85.5" });
        String tradeMessage = trade.encodeWithDelta(10, null, false);
        assertTrue(tradeMessage, tradeMessage.contains("\u0019C85.5"));
    }

    @Test
    public void legacyIndexLineKeepsItsValueAndReadsItsFloor() {
        MarketQuote index = new MarketQuote("TDWL", null, "TASI", 1, 7);
        index.parseLegacy(new String[] { "4", "TASI", "0", "C10500", "F25", "H0.24", "I10475" });

        assertEquals(10500f, index.open, 0f);
        assertEquals(0.24f, index.floor, 0f);
    }

    @Test
    public void ordersAddUpToPriceLevelsBestBidFirst() {
        StockQuote quote = new StockQuote("ABC", null, "Abc Co", 1);
        quote.initLists();
        quote.applyUpdate(order(1, "10.5", 10, 1));
        quote.applyUpdate(order(2, "10.75", 5, 1));
        quote.applyUpdate(order(3, "10.5", 7, 1));
        quote.applyUpdate(order(1, "10.5", 10, 3));

        assertEquals(2, quote.bidBook.size());
        assertEquals(10.75f, ((SlotState) quote.bidBook.get(0)).scale, 0f);
        assertEquals(10.5f, ((SlotState) quote.bidBook.get(1)).scale, 0f);
        assertEquals(7, ((SlotState) quote.bidBook.get(1)).kind);
    }

    private static OrderRecord order(int key, String price, int lots, int status) {
        OrderRecord order = new OrderRecord("O" + key);
        order.parseFields("85\u0002" + key + "\u001c87\u0002" + price + "\u001c88\u0002" + lots
                + "\u001c90\u0002B\u001c94\u0002" + status + "\u001c89\u0002" + key);
        return order;
    }
}
