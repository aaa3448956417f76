/*
 * Single-character codes that tag each field of an update: the code comes first and the value
 * follows, as QuoteRecord reads and writes them.
 */
package unnamed;

public interface FieldCodes
{
	char DESCRIPTION_CODE				= 'a';
	char TIMESTAMP_CODE 				= 'b';
	char NAME_CODE 						= 'f';
	char CATEGORY_CODE					= 'g';
	char LABEL_CODE						= 'h';
	char NOTE_CODE 						= 'i';
	char BID_CODE 						= 'j';
	char ASK_CODE 						= 'k';
	char STATUS_CODE 					= 'l';
	char FLAGS_CODE 					= 'm';
	char TOTAL_CODE 					= 'U';
	char SUBTOTAL_CODE 					= 'V';
	char INDEX_CODE 					= 'A';
    char ROW_CODE 						= 'B';
    char COLUMN_CODE 					= 'C';
    char CELL_CODE 						= 'D';
    char TRADE_CODE 					= 'F';
    char ORDER_CODE 					= 'E';
    char PRICE_CODE 					= 'P';
}
