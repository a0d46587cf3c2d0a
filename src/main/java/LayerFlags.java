/**
 * Holds int bit masks shared by implementing classes: single bits 0 to 9, 15, 16, 18 and 19, plus
 * masks that combine two bits, such as bits 5 and 14, so both can be tested or set together.
 */
public interface LayerFlags {

	/* Bit masks */
	int FLAG_BITS_5_14 = 1 << 14 | 1 << 5;
	int FLAG_BIT_15 = 1 << 15;
	int FLAG_BIT_16 = 1 << 16;

	int FLAG_BITS_8_11 = 1 << 8 | 1 << 11;
	int FLAG_BITS_2_10 = 1 << 2 | 1 << 10;
	int FLAG_BITS_4_12 = 1 << 12 | 1 << 4;
	int FLAG_BITS_6_13 = 1 << 13 | 1 << 6;

	int FLAG_BIT_0 = 1 << 0;
	int FLAG_BIT_1 = 1 << 1;
	int FLAG_BIT_2 = 1 << 2;
	int FLAG_BIT_3 = 1 << 3;
	int FLAG_BIT_4 = 1 << 4;
	int FLAG_BIT_5 = 1 << 5;
	int FLAG_BIT_6 = 1 << 6;
	int FLAG_BIT_7 = 1 << 7;

	int FLAG_BIT_8 = 1 << 8;
	int FLAG_BIT_9 = 1 << 9;

	int FLAG_BIT_18 = 1 << 18;
	int FLAG_BIT_19 = 1 << 19;
}
