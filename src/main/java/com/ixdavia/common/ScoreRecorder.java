package com.ixdavia.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the clap scores of the performances.
 */
public class ScoreRecorder {
	public static class Score {
		public final int score;
		public final Performer performer;
		public final Song song;

		Score(int score, Performer performer, Song song) {
			this.score = score;
			this.performer = performer;
			this.song = song;
		}
	}

	public final List<Score> scores = new ArrayList<Score>();

	public synchronized void saveScore(int score, Performer performer, Song song) {
		scores.add(new Score(score, performer, song));
	}
}
