package com.evrador.model;

import com.privetia.utils.DayUtils;

/**
 * A question and its chosen translation, scheduled for revision by day number rather than by
 * timestamp.
 */
public class Flashcard {

    /**
     * The question sent as a flashcard.
     */
    final Sentence question;

    /**
     * The corresponding answer (translation chosen by the user)
     */
    final Sentence answer;

    /**
     * The date at which it appears for the next revision.
     * Presented as a day number, as returned by DayUtils.today().
     */
    long nextRevision;

    /**
     * The current interval of a flashcard.
     * The interval, in days, is the difference between the next revision and the day it was reviewed.
     */
    int interval;

    /**
     * Constructs a fresh new flashcard.
     * @param question the question.
     * @param answer the answer.
     */
    public Flashcard(Sentence question, Sentence answer) {
        this.question = question;
        this.answer = answer;
        // A new card is due on the day it is created, with a zero interval.
        this.nextRevision = DayUtils.today();
        this.interval = 0;
    }

    /**
     * Constructs a flashcard given all its properties.
     * @param question the question.
     * @param answer the answer.
     * @param nextRevision when it should be prompted for the next revision.
     * @param interval what was the previous interval period.
     */
    public Flashcard(Sentence question, Sentence answer, long nextRevision, int interval) {
        this.question = question;
        this.answer = answer;
        this.nextRevision = nextRevision;
        this.interval = interval;
    }

    public Sentence getQuestion() {
        return question;
    }

    public Sentence getAnswer() {
        return answer;
    }

    public long getNextRevision() {
        return nextRevision;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Nothing here ties nextRevision to interval, so callers must update both to keep the interval
     * as described above.
     */
    public void setNextRevision(long nextRevision) {
        this.nextRevision = nextRevision;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
