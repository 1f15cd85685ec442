/**
 * Holds state as bare package-private fields with no constructor or checks, so every field starts
 * at zero or false. Any code in the package can write any field directly.
 */
public final class RecordState {
   int firstCount;
   int secondCount;
   int thirdCount;
   int fourthCount;
   int fifthCount;
   /**
    * Short fields hold only -32768 to 32767, so storing a wider int into one silently keeps its
    * low 16 bits.
    */
   short firstShortValue;
   short secondShortValue;
   int sixthCount;
   short thirdShortValue;
   short fourthShortValue;
   short fifthShortValue;
   short sixthShortValue;
   short seventhShortValue;
   short eighthShortValue;
   short ninthShortValue;
   short tenthShortValue;
   short eleventhShortValue;
   short twelfthShortValue;
   short thirteenthShortValue;
   short fourteenthShortValue;
   short fifteenthShortValue;
   short sixteenthShortValue;
   short seventeenthShortValue;
   int seventhCount;
   int eighthCount;
   int ninthCount;
   int tenthCount;
   int eleventhCount;
   short eighteenthShortValue;
   int twelfthCount;
   int thirteenthCount;
   int fourteenthCount;
   int fifteenthCount;
   int sixteenthCount;
   int seventeenthCount;
   short nineteenthShortValue;
   /**
    * Byte fields are signed, -128 to 127, so a stored 200 reads back as -56.
    */
   byte firstByteValue;
   byte secondByteValue;
   byte thirdByteValue;
   byte fourthByteValue;
   byte fifthByteValue;
   boolean firstFlag;
   boolean secondFlag;
   boolean thirdFlag;
   boolean fourthFlag;
   boolean fifthFlag;
   boolean sixthFlag;
   boolean seventhFlag;
   boolean eighthFlag;
   boolean ninthFlag;
   boolean tenthFlag;
   boolean eleventhFlag;
   boolean twelfthFlag;
   boolean thirteenthFlag;
   boolean fourteenthFlag;
   boolean fifteenthFlag;
}
