/*
 * Contract a meeting-room view implements so a controller can fetch its operator and load
 * containers, clear or refresh operator content, update the title, clock, countdown, people count,
 * chair count and expert list, and leave the room.
 */
package com.gx.obe.management.Lisener;

import com.gx.obe.web.entity.expert.Expert;

import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public interface MeetingRoomListener {	
	Composite getOperatorParent();
	Composite getLoadParent();
	
	void clearOperator();
	void refreshOperator();
	
	void refreshMeetingTitle(String imagePath);
 	
	void refreshMeetingTime(String imagePath ,Date date );

	void refreshCountDownTime(String imagePath,Date date);
	
	void refreshPeopleCount(int peopleCount);

	void refreshChairsCount(int chairsCount ,String imagePath,boolean buttonEnable,boolean buttonSelect);
 
	void refreshExpert(List<Expert> expertList);
	
	void exitMeetingRoom();
}
