package com.talrarex.util.drawImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A process map being built: its activities, participants and transitions, the finished (history) and current
 * activities, and the map drawn from them.
 */
public class Proces {

	private final List<Activities> activities = new ArrayList<Activities>();
	private final List<Participant> participants = new ArrayList<Participant>();
	private final List<Transition> transitions = new ArrayList<Transition>();
	private final List<String> history = new ArrayList<String>();
	private final List<String> active = new ArrayList<String>();
	private DrawImageMap drawImage;

	public void addActivity(Activities activity) {
		activities.add(activity);
	}

	public void addParticipant(Participant participant) {
		participants.add(participant);
	}

	public void addTransition(Transition transition) {
		transitions.add(transition);
	}

	public void addHistoryEntry(String activityDefinitionId) {
		history.add(activityDefinitionId);
	}

	public void addActiveListEntry(String activityDefinitionId) {
		active.add(activityDefinitionId);
	}

	/**
	 * Makes the map of the elements added so far.
	 */
	public void createProces() {
		DrawImageMap map = new DrawImageMap();
		map.getAlActivities().addAll(activities);
		map.getAlParticipant().addAll(participants);
		map.getAlTransition().addAll(transitions);
		map.getAlHistoryActivities().addAll(history);
		map.getAlCurrentActivities().addAll(active);
		drawImage = map;
	}

	public void setDrawImage(DrawImageMap drawImage) {
		this.drawImage = drawImage;
	}

	/**
	 * The map as a PNG image; size is the scale in percent (100 = natural size).
	 */
	public ByteArrayOutputStream getProcesStream(int size) throws IOException {
		if (drawImage == null) {
			createProces();
		}
		return drawImage.toPng(size);
	}
}
