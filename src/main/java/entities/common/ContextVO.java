/*
 * Holds a context's name, rank and score, plus a creation timestamp, and is built from JSON
 * through the Jackson creator. Plain equality and hashing look only at the name. deepEquals
 * compares every field, including the timestamp.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public class ContextVO implements Comparable<ContextVO> {
    @JsonProperty
    private String contextName;

    @JsonProperty
    private String rank;

    @JsonProperty
    private int score;

    @JsonProperty
    private long timestamp;

    @JsonCreator
    public ContextVO(@JsonProperty("contextName") String contextName,
                     @JsonProperty("rank") String rank,
                     @JsonProperty("score") int score) {
        this.contextName = contextName;
        this.rank = rank;
        this.score = score;
        // The timestamp comes from the clock when the object is constructed, not from a
        // constructor argument.
        this.timestamp = DateTime.now().getMillis();
    }

    public String getContextName() {
        return contextName;
    }

    public String getRank() {
        return rank;
    }

    public int getScore() {
        return score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContextVO contextVO = (ContextVO) o;

        // contextName must be non-null, or equals and hashCode throw NullPointerException.
        if (!contextName.equals(contextVO.contextName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return contextName.hashCode();
    }

    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContextVO contextVO = (ContextVO) o;

        if (score != contextVO.score) return false;
        if (!contextName.equals(contextVO.contextName)) return false;
        if (!rank.equals(contextVO.rank)) return false;
        // Two objects with the same name, rank and score still differ here if they were built in
        // different milliseconds.
        if (timestamp != contextVO.timestamp) return false;

        return true;
    }

    @Override
    public int compareTo(ContextVO o) {
        // Returns 0 for any argument, so every pair of instances compares as equal.
        return 0;
    }

}
