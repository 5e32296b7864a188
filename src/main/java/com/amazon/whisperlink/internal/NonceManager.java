package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps, per remote id, the nonces seen or issued, in Nonce order. It rejects nonces that are
 * reused, too old, too far ahead or out of increment order. Increments in creatorNonceTable are
 * positive and those in receiverNonceTable are negative.
 */
public class NonceManager {
    /**
     * Counted in approxTime units of 4096 ms, so 2102400 units is about 99.7 days.
     */
    private static final int MAX_NONCE_TTL = 2102400;

    protected static final int MAX_NONCE_ENTRIES = 256;

    private static final String TAG = "NonceManager";

    // tables from remote device name to a list of Nonces
    protected Map<String, SortedSet<Nonce>> creatorNonceTable = new HashMap<String, SortedSet<Nonce>>();
    protected Map<String, SortedSet<Nonce>> receiverNonceTable = new HashMap<String, SortedSet<Nonce>>();

    /**
     * Check if the nonce is fine. Throw a nonce exception if not =>
     * authentication failed
     *
     * @param stable
     *            id associated with this client => stable Id
     * @param iCreateValue
     *            true when this device created the nonce sequence (the nonce
     *            is checked against the nonces it received).
     * @param serializedNonce
     *            from a device client.
     * @throws NonceException
     *             Thrown if request is detected as a potential attack.
     */
    public synchronized void checkNonce(String stable, boolean iCreateValue, long serializedNonce) {
        Nonce nonce = new Nonce(serializedNonce);
        Map<String, SortedSet<Nonce>> table;
        // The sign of the increment picks the table. With iCreateValue it must be negative;
        // otherwise it must be positive. Zero is always rejected.
        if (iCreateValue) {
            if (nonce.increment >= 0) {
                createAndThrowNonceException("Invalid positive increment from local created secret: " + nonce.increment);
            }
            table = receiverNonceTable;
        } else { // remote creator has created this value
            if (nonce.increment <= 0) {
                createAndThrowNonceException("Invalid negative increment from remote created secret: " + nonce.increment);
            }
            table = creatorNonceTable;
        }

        SortedSet<Nonce> set = table.get(stable);

        if (set == null) {
            set = new TreeSet<Nonce>();
        }

        if (set.size() != 0) {
            Nonce largestNonce = set.last(); // biggest nonce
            Nonce smallestNonce = set.first();

            // Reject a nonce that is more than MAX_NONCE_TTL beyond the newest stored one, or
            // older than the oldest one still kept.
            if (largestNonce.approxTime + MAX_NONCE_TTL < nonce.approxTime) {
                createAndThrowNonceException("Nonce too far beyond newest nonce");
            }
            if (smallestNonce.approxTime > nonce.approxTime) {
                createAndThrowNonceException("Nonce too old");
            }

            //Hacking attempt detection
            //loop through the nonces, newest first
            Nonce before = null; // the nonce before this nonce using compare
            // Increments are cross-checked only when the new nonce sorts below the newest stored
            // one. Walking newest first, each newer stored nonce must have a strictly larger
            // increment magnitude. The first older one becomes before.
            if (largestNonce.compareTo(nonce) > 0) {
                for (Nonce iNonce : ((TreeSet<Nonce>) set).descendingSet()) {
                    if (iNonce.equals(nonce)) {
                        // WowzersBatman, nonce was used before... either two
                        // nonces were generated at same exact time, identical
                        // increments, or this is some kind of attack
                        createAndThrowNonceException("Nonce was used before!", 2);
                    } else if (iNonce.compareTo(nonce) < 0) {
                        before = iNonce;
                        break;
                    }
                    if (compareIncrements(iCreateValue, iNonce.increment,
                            nonce.increment)) {
                        createAndThrowNonceException("Nonce increment broken");
                    }
                }
            }
            // The new increment must also exceed before's in magnitude. For example, with positive
            // increments and before at 7, 8 passes but 7 fails.
            if (before != null
                    && compareIncrements(iCreateValue, nonce.increment, before.increment)) {
                // this nonce is not greater than the previous nonce (by
                // sequential numbers)
                createAndThrowNonceException("Nonce not incremental");
            }
            //clean out old nonces
            if (smallestNonce.approxTime + MAX_NONCE_TTL < nonce.approxTime) {
                // Drop entries that fall more than MAX_NONCE_TTL behind the new nonce.
                for (Iterator<Nonce> i = set.iterator(); i.hasNext(); ) {
                    Nonce iNonce = i.next();
                    if (iNonce.approxTime + MAX_NONCE_TTL < nonce.approxTime) {
                        i.remove();
                    }
                }
            }
            // check to keep list from getting too big
            smallestNonce = set.first();
            // At 256 entries, every entry in the oldest time bucket is evicted. If the new nonce
            // falls in that same bucket, it is refused at level 1 instead.
            if (set.size() >= MAX_NONCE_ENTRIES) {
                if (smallestNonce.approxTime == nonce.approxTime) {
                    //all nonces added in the same second?
                    createAndThrowNonceException("Table full of nonces with same time values", 1);
                }
                for (Iterator<Nonce> it = set.iterator(); it.hasNext(); ) {
                    Nonce iNonce = it.next();
                    if (iNonce.approxTime == smallestNonce.approxTime) {
                        it.remove();
                    }
                }
            }
        }
        set.add(nonce);
        // Needed so that a newly created set is stored.
        table.put(stable, set);

    }

    /**
     * Create a new field that can be used as a nonce and stores it locally.
     *
     * @param recId                the mac address (or other identifier) of the remote
     *                             device
     * @param iCreateTheNonce If local device creates the nonce.
     * @return serialized nonce
     * @throws NonceException if the new nonce would be smaller than the largest previous one
     */
    public synchronized long createNonce(String recId, boolean iCreateTheNonce)
            throws NonceException {
        Map<String, SortedSet<Nonce>> table;
        if (iCreateTheNonce) {
            table = creatorNonceTable;
        } else {
            table = receiverNonceTable;
        }
        SortedSet<Nonce> set = table.get(recId);
        Nonce nonce;

        if (set == null) {
            set = new TreeSet<Nonce>();
        }

        if (set.size() == 0) {
            // The first increment is random: 1..65536 when this device creates the nonce,
            // -1..-65536 otherwise.
            int increment = EncryptionUtil.randomGenerator.nextInt(65536);
            if (iCreateTheNonce) {
                increment += 1;
            } else {
                increment = -increment - 1; // keeps the increment strictly negative
            }
            nonce = new Nonce(increment, System.currentTimeMillis());
        } else {
            // Later nonces step one further from the largest stored increment.
            Nonce largest = set.last();
            int inc = largest.increment;
            if (iCreateTheNonce) {
                inc += 1;
            } else {
                inc -= 1;
            }
            nonce = new Nonce(inc, System.currentTimeMillis());

            // This can fail only when the clock has moved back to an earlier 4096 ms bucket. The
            // nonce is then not stored.
            if (nonce.compareTo(largest) < 0) {
                throw new NonceException("Attempted to create a nonce that was smaller than largest previous nonce");
            }
        }

        set.add(nonce);
        table.put(recId, set);

        return nonce.serializeNonce();
    }

    /**
     * Remove all nonces created for the stable id
     *
     * @param stable id for the client whose nonces are to be removed
     */
    public synchronized void removeNonces(String stable) {
        creatorNonceTable.remove(stable);
        receiverNonceTable.remove(stable);
    }

    private void createAndThrowNonceException(String errorMessage) {
        createAndThrowNonceException(errorMessage, 0);
    }

    /**
     * A level above 0 is logged as a hacking attempt. Level 1 means a full table and level 2 means
     * a reused nonce.
     */
    private void createAndThrowNonceException(String errorMessage, int errorLevel) {
        NonceException e = new NonceException(errorMessage, errorLevel);
        if (e.getErrorLevel() > 0) {
            Log.error(TAG, "Hacking attempt detected!");
        }
        // sneakyThrow never returns. The throw only tells the compiler the method ends here.
        // Callers receive the NonceException even though checkNonce declares nothing.
        throw NonceManager.<RuntimeException>sneakyThrow(e);
    }

    /**
     * Returns true when inc1 has not moved beyond inc2 in the sequence's direction. With
     * iCreateTheNonce that means inc1 >= inc2; otherwise inc1 <= inc2. For example, (true, -3, -5)
     * is true.
     */
    private boolean compareIncrements(boolean iCreateTheNonce, int inc1, int inc2) {
        boolean answer = true;
        if (iCreateTheNonce) {
            if (inc1 < inc2) {
                answer = false;
            }
        } else {
            if (inc2 < inc1) {
                answer = false;
            }
        }
        return answer;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Nonces are ordered by approxTime, then by increment magnitude, so -5 sorts after -3. equals
     * follows compareTo, and hashCode uses the same two fields.
     */
    class Nonce implements Comparable<Nonce> {
        final static private int SHIFT_BITS = 32;

        protected final int increment;

        protected final int approxTime;

        public Nonce(int increment, long epochTime) {
            this.increment = increment;
            // Shifting right by 12 divides by 4096 ms, so 8192 ms gives 2. The mask keeps the
            // value to 31 bits, so the serialized long stays non-negative.
            approxTime = (int) (epochTime >>> 12) & 0x7fffffff; // approx. four secs accurate
        }

        public Nonce(long nonce) {
            // The high 32 bits hold the time. The low 32 bits hold the increment, and the int cast
            // restores its sign.
            approxTime = (int) (nonce >>> SHIFT_BITS) & 0x7fffffff;
            this.increment = (int) nonce;
        }

        public long serializeNonce() {

            long nonce = ((long) approxTime) << SHIFT_BITS;
            // Builds the low word without sign-extending into the time bits. An increment of -1
            // gives 0x7fffffff + 2^31 = 0xffffffff, which the long constructor casts back to -1.
            long lowOrderBits = increment & 0x7fffffff;
            if (increment < 0) {
                lowOrderBits = lowOrderBits + Integer.MAX_VALUE + 1;
            }

            nonce += lowOrderBits;
            return nonce;
        }

        @Override
        public int compareTo(Nonce o) {
            if (o.approxTime != this.approxTime) {
                // Both times are non-negative, so the difference cannot overflow.
                return this.approxTime - o.approxTime;
            }
            if (this.increment > 0) {
                if (o.increment <= 0) {
                    Log.error(TAG, "Comparing increments of different sign!");
                }
                return this.increment - o.increment;
            }
            if (o.increment >= 0) {
                Log.error(TAG, "Comparing increments of different sign!");
            }
            return o.increment - this.increment;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Nonce && (this.compareTo((Nonce) obj) == 0);
        }

        @Override
        public int hashCode() {
            return Integer.valueOf(this.increment).hashCode()
                    + Integer.valueOf(this.approxTime).hashCode() * 31;
        }

        @Override
        public String toString() {
            return this.approxTime + "|" + this.increment + " (" + this.serializeNonce() + ")";
        }

    }
}
