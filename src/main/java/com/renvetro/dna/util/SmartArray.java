/*
 * Wraps an array so that equals and hashCode follow its contents, letting arrays serve as hash
 * keys. setArray records a tag for the array's element type and clears the cached hash. equals
 * compares tags first and then contents with the matching Arrays.equals or deepEquals. hashCode
 * computes a hash with the calcHashCode overload for that type and caches it. Primitive hashes
 * rotate a running value and mix in entries from the mix_master table, while object arrays combine
 * element hashes by XOR; getThreadLocal hands out a reused per-thread wrapper for short-lived
 * lookups.
 */
package com.renvetro.dna.util;

import java.util.Arrays;

public class SmartArray {
      
      /**
       * Type tags returned by getArrayType; a tag selects the cast used in equals and hashCode.
       */
      public static final int BOOLEAN_ARRAY = 0;
      public static final int BYTE_ARRAY = 1;
      private static final int CHAR_ARRAY = 2;
      public static final int DOUBLE_ARRAY = 3;
      public static final int FLOAT_ARRAY = 4;
      public static final int INT_ARRAY = 5;
      public static final int LONG_ARRAY = 6;
      public static final int SHORT_ARRAY = 7;
      public static final int NULL_ARRAY = 8;
      public static final int OTHER_ARRAY = 9;
      
      /**
       * Held by reference, so changing the array's contents after hashCode has cached a value
       * leaves that hash stale.
       */
      Object array;
      int type;
      /**
       * 0 means not yet computed, so contents that hash to 0 are rehashed on every call.
       */
      int hash;
      
      public SmartArray(Object array) {
            setArray(array);
      }
      
      /**
       * Returns this so a reused wrapper can be set and passed in one expression; null is accepted
       * and tagged NULL_ARRAY, any non-array object throws IllegalArgumentException.
       */
      public final SmartArray setArray(Object array) {
            if (null != array && !(array.getClass().isArray())) {
                  throw new IllegalArgumentException("Argument must be of array type or null");
            }
            this.array = array;
            this.hash = 0;
            type = getArrayType(array);
            return this;
      }
      
      public Object getArray() {
            return array;
      }
      
      private static ThreadLocal<SmartArray> keyHolder = new ThreadLocal<SmartArray>() {
            @Override
            protected SmartArray initialValue() {
                  return new SmartArray(null);
            }
      };
      
      /**
       * Resets and returns the calling thread's wrapper, so no object is allocated per lookup; the
       * same object comes back on every call from that thread, so it must not be kept, for example
       * as a stored map key, past the next call.
       */
      public static final SmartArray getThreadLocal(Object array) {
            return keyHolder.get().setArray(array);
      }        
      
      /**
       * Object arrays of any element type, nested arrays included, fall through to OTHER_ARRAY;
       * null is tested after the primitive checks, which instanceof already answers false for
       * null.
       */
      public static int getArrayType(Object arrayObject) {
            if (arrayObject instanceof char[]) {
                  return CHAR_ARRAY;
            }
            if (arrayObject instanceof int[]) {
                  return INT_ARRAY;
            }
            if (arrayObject instanceof double[]) {
                  return DOUBLE_ARRAY;
            }
            if (arrayObject instanceof long[]) {
                  return LONG_ARRAY;
            }
            if (arrayObject instanceof byte[]) {
                  return BYTE_ARRAY;
            }
            if (arrayObject instanceof boolean[]) {
                  return BOOLEAN_ARRAY;
            }
            if (arrayObject instanceof float[]) {
                  return FLOAT_ARRAY;
            }
            if (arrayObject instanceof short[]) {
                  return SHORT_ARRAY;
            }
            if (null == arrayObject) {
                  return NULL_ARRAY;
            }
            return OTHER_ARRAY;
      }
      
      @Override
      public boolean equals(Object obj) {
            if (!(obj instanceof SmartArray)) {
                  return false;
            }
            SmartArray rhs = (SmartArray)obj;
            // Wrappers of different element types are never equal, so int[]{1} and long[]{1}
            // differ though their values match.
            if (this.type != rhs.type) {
                  return false;
            }
            switch(type) {
            case LONG_ARRAY:
                  return Arrays.equals((long[])this.array, (long[])rhs.array);
            case INT_ARRAY:
                  return Arrays.equals((int[])this.array, (int[])rhs.array);
            case SHORT_ARRAY:
                  return Arrays.equals((short[])this.array, (short[])rhs.array);
            case BOOLEAN_ARRAY:
                  return Arrays.equals((boolean[])this.array, (boolean[])rhs.array);
            case BYTE_ARRAY:
                  return Arrays.equals((byte[])this.array, (byte[])rhs.array);
            case CHAR_ARRAY:
                  return Arrays.equals((char[])this.array, (char[])rhs.array);
            case DOUBLE_ARRAY:
                  return Arrays.equals((double[])this.array, (double[])rhs.array);
            case FLOAT_ARRAY:
                  return Arrays.equals((float[])this.array, (float[])rhs.array);
            case NULL_ARRAY:
                  return rhs.array == null;
            // deepEquals compares elements only, so a String[] and an Object[] holding equal
            // strings are equal.
            case OTHER_ARRAY:
                  return Arrays.deepEquals((Object[])this.array, (Object[])rhs.array);
            }
            throw new RuntimeException("Should never, ever get here!");
      }
      
      @Override
      public int hashCode() {
            // setArray clears the cache, so a reused wrapper never returns the previous array's
            // hash.
            if (hash != 0) {
                  return hash;
            }
            switch (type) {
            case LONG_ARRAY:
                  return hash = calcHashCode((long[])this.array);                  
            case INT_ARRAY:
                  return hash = calcHashCode((int[])this.array);
            case SHORT_ARRAY:
                  return hash = calcHashCode((short[])this.array);
            case BOOLEAN_ARRAY:
                  return hash = calcHashCode((boolean[])this.array);
            case BYTE_ARRAY:
                  return hash = calcHashCode((byte[])this.array);
            case CHAR_ARRAY:
                  return hash = calcHashCode((char[])this.array);
            case DOUBLE_ARRAY:
                  return hash = calcHashCode((double[])this.array);
            case FLOAT_ARRAY:
                  return hash = calcHashCode((float[])this.array);
            case NULL_ARRAY:
                  // Every null wrapper gets the same fixed hash, matching equals, which treats
                  // them all as equal.
                  return hash = mix_master[0];
            case OTHER_ARRAY:
                  return hash = calcHashCode((Object[])this.array);
            }
            throw new RuntimeException("Should never, ever get here!");
      }

      /**
       * Starting value for every hash, so an empty array of any type hashes to it; equals still
       * separates empty arrays of different types by their tag.
       */
      private static int initial_hash = 327589562;
      
      private static int hash_true = 1570921636;
      private static int hash_false = -1465154985;
      
      public static final int calcHashCode(final Object[] array) {
            // XOR of the element hashes, so order does not matter: {a, b} and {b, a} hash alike
            // while deepEquals finds them unequal. Each element hashes as in Arrays.deepHashCode,
            // so a nested array hashes by its content, as deepEquals compares it, and null is allowed.
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  h ^= Arrays.deepHashCode(new Object[] {array[i++]});
            }
            return h;
      }
      
      /**
       * Each element XORs in one of two constants regardless of position, so the result depends
       * only on whether the counts of true and of false elements are odd or even; equals still
       * compares element by element.
       */
      public static final int calcHashCode(final boolean[] array) {
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  h ^= (array[i++] ? hash_true : hash_false)  ;
            }
            return h;
      }
      
      /**
       * Per element the running hash is rotated left one bit, then XORed with the mix_master entry
       * picked by the element's low byte folded with its next byte; array[i] is read before
       * array[i++] advances, so both reads hit the same element, and byte 5 picks entry 5 (5 ^ 0).
       */
      public static final int calcHashCode(final byte[] array) {
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  h = h << 1 ^ h >>> 31 ^ mix_master[
                        (array[i] ^ (array[i++] >>> 8)) & 0xFF
                  ];
            }
            return h;
      }
      
      /**
       * Same step as the byte version: char 0x0102 folds to 0x0102 ^ 0x01 = 0x0103 and picks entry
       * 3; since the rotation carries earlier elements forward, {a, b} and {b, a} generally hash
       * differently.
       */
      public static final int calcHashCode(final char[] array) {
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  h = h << 1 ^ h >>> 31 ^ mix_master[
                        (array[i] ^ (array[i++] >>> 8)) & 0xFF
                  ];
            }
            return h;
      }
      
      /**
       * Only the low 16 bits of each element affect the entry chosen, so 0 and 65536 add the same
       * entry; equals still tells such arrays apart.
       */
      public static final int calcHashCode(final int[] array) {
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  int bits = array[i++];
                  h = h << 1 ^ h >>> 31 ^ mix_master[
                        (bits ^ (bits >>> 8)) & 0xFF
                  ];
            }
            return h;
      }
      
      /**
       * A short is sign-extended before folding, so -1 becomes 0xFFFFFFFF, folds to 0xFF000000 and
       * picks entry 0.
       */
      public static final int calcHashCode(final short[] array) {
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  int bits = array[i++];
                  h = h << 1 ^ h >>> 31 ^ mix_master[
                        (bits ^ (bits >>> 8)) & 0xFF
                  ];
            }
            return h;
      }
      
      /**
       * Each double is reduced to its raw bits and its two halves are XORed before the shared
       * step; doubleToLongBits maps every NaN to one value and keeps 0.0 and -0.0 apart, as
       * Arrays.equals on double arrays does, so equal arrays hash alike.
       */
      public static final int calcHashCode(double[] array) {
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  long l = Double.doubleToLongBits(array[i++]);
                  int bits = (int) (l ^ (l >>> 32));
                  h = h << 1 ^ h >>> 31 ^ mix_master[
                        (bits ^ (bits >>> 8)) & 0xFF
                  ];
            }
            return h;
      }
      
      /**
       * floatToIntBits gives the same NaN and signed-zero treatment as Arrays.equals on float
       * arrays.
       */
      public static final int calcHashCode(float[] array) {
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  int bits = Float.floatToIntBits(array[i++]);
                  h = h << 1 ^ h >>> 31 ^ mix_master[
                        (bits ^ (bits >>> 8)) & 0xFF
                  ];
            }
            return h;
      }
      
      /**
       * The two 32-bit halves are folded by XOR, as Long.hashCode does, before the shared step.
       */
      public static final int calcHashCode(long[] array) {
            int h = initial_hash;
            for (int i = 0, len = array.length; i < len;) {
                  long l = array[i++];
                  int bits = (int) (l ^ (l >>> 32));
                  h = h << 1 ^ h >>> 31 ^ mix_master[
                        (bits ^ (bits >>> 8)) & 0xFF
                  ];
            }
            return h;
      }
      
      /**
       * Indexes into this table are masked with 0xFF, so it must hold at least 256 entries;
       * changing an entry changes the hash of every array that selects it.
       */
      private static int[] mix_master = {
                  1183449935, 1455091401, -1251871342, 768733457, -231002460, -1291604766,
                  947790540, 1252858312, 1869371095, 874148889, 1535845074, -141032393, -1641763953, -14438101, 1494667061,
                  -1855818407, 982098802, -1466975843, 618675673, -266900173, -2070781773, -1737050737, -351155847, 372301770,
                  1693004085, 1569986130, 1303277295, -894422798, -1733940217, -169875289, 182370157, -873989187, -710601184,
                  -1214268910, 186813129, 1145360279, 931438142, 721324446, 685039112, -1314330337, -1682803270, -1156458927,
                  470744143, -1367783689, 2066483964, -1148675548, -853283559, -1434067760, 2092468710, -946522196,
                  1843390570, 727105617, 393593993, -160296894, 1176788094, 600644879, 1694126991, 215593722, -558299016,
                  -2120331453, -726346994, 1665639794, 28723062, 973943553, -1065904236, -493473012, -1090187777, -2131746324,
                  -1570617171, 1964846263, -1792840273, 1604658403, -1105314113, -1750505568, -138215953, 426644073,
                  535571127, 1873109406, 290340343, 1873236491, 867605245, -321005571, -1456642074, -792072878, 1639060563,
                  1103631018, 1737524938, 1209687085, -1781991792, 1121941370, 2086693767, 2056117041, 150041500, 270645375,
                  -1625190015, 1311668483, 1650916136, -767373672, -1117691756, 1530617386, 355795013, -552032055, -98770479,
                  -1830692054, 543382864, -506660320, 819202577, 954122988, 1047312567, -1157130270, 333152050, 680773508,
                  -94477411, 364126109, 248725972, -1200159712, 2116488150, 1449770887, 1385773334, 1868155249, -1567609884,
                  -66257978, 1276094347, 1343773432, 366405600, -879988700, -1399328449, 947328965, -397820564, 13277213,
                  2118690944, 777798082, -882531294, -908337798, 1933514850, 771119719, -1750235427, -692582878, -1841597487,
                  1114584416, 1095805628, -1034019040, -2018158335, 287278532, -1174338833, -1524246976, 750343936,
                  1824431158, -2079156947, -523156785, -456157828, -680382907, 555915202, -598251977, -1572634092,
                  -1528495103, -158765847, -2114401222, -914490972, 956450665, 1265347429, 1631807232, 1216061188, 1623674076,
                  766242827, 1624790239, -338514994, -1349196821, -2031329229, 1003239826, 1563764476, 200730085, 1501533251,
                  -1549264357, -408765317, 1343276130, 1434405205, -773594571, 996788829, 1350692049, 1568160254, 1427757309,
                  -1790129224, 1477900076, -1541731696, -733319236, -69687128, 604316138, -838426300, -585232149, -538337709,
                  291846357, 609431812, -1107890035, -963715003, 633816394, 1739319609, -298233847, -98257653, -1569015722,
                  -826692593, -498572244, 1246691698, -723958181, -208751995, -308176515, -1013303209, -469793766, 1052827263,
                  -1159395387, -1121378103, -786787119, -1705321325, 365250237, 1274190880, -2128225384, -1121687440,
                  -1616704028, 296166586, 7281631, -2084886769, -1394389266, -351779917, -897937242, 1139955507, -1084585598,
                  139040982, -1565839709, -1747041247, 514225407, 536118876, -1097533910, -1268460674, 692372345, 41474940,
                  927856155, 1417796159, 1832332639, 223392520, 1763617632, 73908036, -830353546, 1769732289, 367593878,
                  -1527798898, 1169777789, -1877573718, -272087668, 1719226808, -963302821, 1760969586, -849991990,
                  -1201477968, -1777738303, -1118512210, -758728042
      };
}
