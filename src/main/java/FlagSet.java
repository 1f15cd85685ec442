/**
 * Plain holder with package-private fields. Counts start at zero and flags start false until code
 * in the package sets them.
 */
public final class FlagSet {
   byte firstByteValue;
   byte secondByteValue;
   byte thirdByteValue;
   byte fourthByteValue;
   int firstCount;
   int secondCount;
   int thirdCount;
   int fourthCount;
   int fifthCount;
   int sixthCount;
   int seventhCount;
   int eighthCount;
   int ninthCount;
   boolean firstFlag;
   boolean secondFlag;
   boolean thirdFlag;
   boolean fourthFlag;
   boolean fifthFlag;
   boolean sixthFlag;
   boolean seventhFlag;
   boolean eighthFlag;
   boolean ninthFlag;
}
