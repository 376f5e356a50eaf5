package cydania.g360.logic.datahandler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.Tour;
import cydania.g360.data.task.TourInfo;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.util.DateHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Loads tours off the UI thread. Mode 1 loads day tours for actDate and mode 2 loads open tours;
 * any other mode leaves allTours null, so both count methods return 0.
 */
public class TourDataHandler extends AsyncTask<Void, Void, Void> {
	private int mode;
	private Context context;
	private Date actDate;
	private boolean isRunning;
	private Handler messageHandler;
	private ArrayList<TourInfo> allTours;
	
	public TourDataHandler(Context context, Handler messageHandler, Date actDate, int mode) {
		this.context = context;
		this.actDate = actDate;
		this.messageHandler = messageHandler;
		this.mode=mode;
	}
	
	public Date getActDate(){
		return this.actDate;
	}
	
	/**
	 * Synchronized because the background thread writes this flag while other threads read it.
	 */
	public synchronized void setRunning(boolean isRunning){
		this.isRunning = isRunning;
	}
	
	public synchronized boolean isRunning(){
		return this.isRunning;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		this.setRunning(true);
		
		// mode 1: day tours, mode 2: open tours
		if(mode == 1){
			allTours = loadAllDayTours(this.actDate, this.context);
		}else if(mode == 2){
			allTours = loadAllOpenTours(this.context);
		}
		
		//send message that tours are loaded
		messageHandler.sendEmptyMessage(4);
		
		// The loaded message goes out before this flag is cleared, so a receiver that checks
		// isRunning() may still see true.
		this.setRunning(false);
		return null;
	}
	
	/**
	 * Returns all the day tours with the corresponding taskslots for the specified effective date
	 */
	public static ArrayList<TourInfo> loadAllDayTours(Date effDate, Context context){
		long startTime = System.currentTimeMillis();
		
		ArrayList<TourInfo> resultList = new ArrayList<TourInfo>();

		//load tours
		long startDate = DateHelpers.getDayStartDate(effDate.getTime());
		long time = System.currentTimeMillis();
		List<Tour> tourList =  DaoFactory.getInstance().createTourDao().getDayTours(startDate);
		Log.d("TOURHANDLER", "TOUR LOAD DURATION: " + (System.currentTimeMillis() - time) + " TOURS LOADED: " + tourList.size());
		
		//load tasks
		time = System.currentTimeMillis();
		List<TaskSlot> taskSlotList = DaoFactory.getInstance().createTaskSlotDao().getAllOnDate(effDate.getTime(), context);
		Log.d("TOURHANDLER", "TASK LOAD DURATION: " + (System.currentTimeMillis() - time) + " TASK LOADED: " + taskSlotList.size());
		
		//assign tasks to tour
		time = System.currentTimeMillis();
		// Each tour scans every slot. Slots with a null tour oid, or one matching no tour, are
		// dropped.
		for(Tour tour : tourList){
			TourInfo tourInfo = new TourInfo(tour);
			
			ArrayList<TaskSlot> slots = new ArrayList<TaskSlot>();
			for(TaskSlot slot : taskSlotList){
				if(slot.getTour_oid() != null && slot.getTour_oid().equals(tour.getId().toString())){
					slots.add(slot);
				}
			}
			
			// Day tours are kept even with no slots, as an empty list.
			tourInfo.setTourSlots(slots);
			resultList.add(tourInfo);
		}
		Log.d("TOURHANDLER", "DATA PROCESSING DURATION: " + (System.currentTimeMillis() - time));
		
		Log.d("TOURHANDLER", "TOTAL DATA LOAD DURATION: " + (System.currentTimeMillis() - startTime));
		
		return resultList;
	}
	
	/**
	 * Returns an ArrayList<TourInfo> containing all tours that have task slots of mode 3
	 */
	public static ArrayList<TourInfo> loadAllOpenTours(Context context){
		long startTime = System.currentTimeMillis();
		
		ArrayList<TourInfo> resultList = new ArrayList<TourInfo>();
		
		//list of all tours
		long time = System.currentTimeMillis();
		List<Tour> tourList = DaoFactory.getInstance().createTourDao().getAll("foreign_key");
		Log.d("TOURHANDLER", "TOUR LOAD DURATION: " + (System.currentTimeMillis() - time) + " TOURS LOADED: " + tourList.size());
		
		//list of all task slots with mode 3
		time = System.currentTimeMillis();
		List<TaskSlot> taskSlotList = DaoFactory.getInstance().createTaskSlotDao().getAllByMode(3, context);
		Log.d("TOURHANDLER", "TASK LOAD DURATION: " + (System.currentTimeMillis() - time) + " TASK LOADED: " + taskSlotList.size());
		
		//assign tasks to tour
		time = System.currentTimeMillis();
		for(Tour tour : tourList){
			TourInfo tourInfo = new TourInfo(tour);
			
			ArrayList<TaskSlot> tmp = new ArrayList<TaskSlot>();
			for(TaskSlot slot : taskSlotList){
				if(slot.getTour_oid() != null && slot.getTour_oid().equals(tour.getId().toString())){
					tmp.add(slot);
				}
			}
			
			// Open tours are kept only if at least one mode 3 slot belongs to them.
			if(tmp.size() > 0){
				tourInfo.setTourSlots(tmp);
				resultList.add(tourInfo);
			}
		}
		Log.d("TOURHANDLER", "DATA PROCESSING DURATION: " + (System.currentTimeMillis() - time));
		
		Log.d("TOURHANDLER", "TOTAL DATA LOAD DURATION: " + (System.currentTimeMillis() - startTime));
		
		return resultList;
	}
	
	/**
	 * Returns all loaded tours
	 * @param includeFinished - boolean if tour should be included where all assigned tasks are finished 
	 * @return list of all loaded tours
	 */
	public ArrayList<TourInfo> getLoadedTours(boolean includeFinished){
		if(includeFinished){
			// Returns the held list itself, which is null until a load has run.
			return allTours;
		}else{
			ArrayList<TourInfo> tourList = new ArrayList<TourInfo>();
			
			if(allTours != null){
				for(TourInfo tourInfo: allTours){
					// A tour with no slots fails this test (0 < 0) and is left out. With 3 slots, 2
					// finished keeps it and 3 finished drops it.
					if(tourInfo.countFinishedSlots() < tourInfo.getTourSlots().size()){
						tourList.add(tourInfo);
					}
				}
			}
			
			return tourList;
		}
	}
	
	/**
	 * Returns the count of the task slots assigned to the loaded tours
	 * @return task count
	 */
	public int countTaskSlotsForDayTours(){
		int count = 0;
		
		if(allTours != null){
			for(TourInfo tour : allTours){
				count = count + tour.getTourSlots().size();
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the count of the unfinished task slots assigned to the loaded tours
	 * @return task count
	 */
	public int countTaskSlotsForOpenTours(){
		int count = 0;
		
		if(allTours != null){
			for(TourInfo tour : allTours){
				// Adds only the unfinished slots, e.g. 5 slots with 2 finished adds 3.
				count = count + (tour.getTourSlots().size() - tour.countFinishedSlots());
			}
		}
		
		return count;
	}
}
