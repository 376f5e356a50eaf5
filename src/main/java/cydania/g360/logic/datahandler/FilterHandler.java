package cydania.g360.logic.datahandler;

import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.TaskDescription;

import java.util.List;
import java.util.UUID;

/**
 * Klasse, die LocalFilter verwaltet (Menüfilter und erweiterte Filter,z.B Kosten)
 */

public class FilterHandler {

	/**
	 * Created on first call to getInstance; setInstance can replace it, or set it to null so the
	 * next call creates a fresh one.
	 */
	private static FilterHandler instance;

	private Resource filterCostRes;
	private Resource filterCustomer;
	private List<TaskDescription> filteredTaskDescriptions;

	// Anzeigefilter für Tasks
	private boolean showActive = true;
	private boolean showFinished = true;
	private boolean showNoTime = true;
	private boolean showFlexible = true;
	private boolean showExpired = true;

	public static FilterHandler getInstance() {
		if (instance == null) {
			instance = new FilterHandler();
		}

		return instance;
	}

	/**
	 * Status "fertig" wird angezeigt
	 */
	public boolean isShowFinished() {
		return showFinished;
	}

	public void setShowFinished(boolean showFinished) {
		this.showFinished = showFinished;
	}

	/**
	 * Status "aktiv" wird angezeigt
	 */
	public boolean isShowActive() {
		return showActive;
	}

	public void setShowActive(boolean showActive) {
		this.showActive = showActive;
	}

	/**
	 * keine Zeitangabe wird angezeigt
	 */
	public boolean isShowNoTime() {
		return showNoTime;
	}

	public void setShowNoTime(boolean showNoTime) {
		this.showNoTime = showNoTime;
	}

	/**
	 * flexible Termine werden angezeigt
	 */
	public boolean isShowFlexible() {
		return showFlexible;
	}

	public void setShowFlexible(boolean showFlexible) {
		this.showFlexible = showFlexible;
	}

	/**
	 * abgelaufene Termine werden angezeigt
	 */
	public boolean isShowExpired() {
		return showExpired;
	}

	public void setShowExpired(boolean showExpired) {
		this.showExpired = showExpired;
	}

	/**
	 * Kostenstelle für die ein Filter gesetzt ist
	 * 
	 * @return
	 */
	public Resource getFilterCostResource() {
		return filterCostRes;
	}

	public void setFilterCostResource(Resource filterCostRes) {
		this.filterCostRes = filterCostRes;
	}

	/**
	 * Kunde für den ein Filter gesetzt ist
	 * 
	 * @return
	 */
	public Resource getFilterCustomer() {
		return filterCustomer;
	}

	public void setFilterCustomer(Resource filterCustomer) {
		this.filterCustomer = filterCustomer;
	}

	/**
	 * Tätigkeitsfilter
	 */
	public List<TaskDescription> getFilteredTaskDescriptions() {
		return filteredTaskDescriptions;
	}

	public void setFilteredTaskDescriptions(
			List<TaskDescription> filteredTaskDescriptions) {
		// The list reference is stored as is, so selection changes made here modify the caller's
		// TaskDescription objects.
		this.filteredTaskDescriptions = filteredTaskDescriptions;
	}

	/**
	 * Die verwaltete Instanz des FilterHandlers überschreiben
	 * 
	 * @param filterHandler
	 */
	public static void setInstance(FilterHandler filterHandler) {
		instance = filterHandler;
	}

	/**
	 * (Re)initialisiert alle Tätigkeiten als für den Filtereinsatz vorgesehen
	 */
	public void resetTaskDescriptionFilter() {

		if (filteredTaskDescriptions != null) {
			for (TaskDescription td : filteredTaskDescriptions) {
				td.setFilter_selected(true);
			}
		}

	}

	/**
	 * Sind Taskstatus gefiltert?
	 */
	public boolean hasTaskStateFilterActive() {
		// showNoTime and showFlexible do not count here; they are checked in
		// hasTaskPoolStateFilterActive.
		return !isShowActive() || !isShowFinished() || !isShowExpired();
	}

	/**
	 * Sind Taskpool-Status (flexibel, ohne Zeitangabe) gefiltert?
	 */
	public boolean hasTaskPoolStateFilterActive() {
		return !isShowFlexible() || !isShowNoTime();
	}

	/**
	 * Ändert den Selected-Status einer TaskDescription (technisch
	 * Filterzustand)
	 * 
	 * @param guid
	 * @param filterBool
	 */
	public void setFilterDescription(UUID guid, boolean filterBool) {

		if (filteredTaskDescriptions != null) {
			for (TaskDescription td : filteredTaskDescriptions) {
				// Every entry with this id is updated, not just the first one.
				if (td.getId().equals(guid)) {
					td.setFilter_selected(filterBool);
				}
			}
		}

	}

	/**
	 * Prüft, ob mindestens eine Tätigkeit schon gefiltert ist (also nicht
	 * gesetzt)
	 */
	public boolean hasFilteredDescriptions() {
		boolean bResult = false;

		if (filteredTaskDescriptions != null) {
			for (TaskDescription td : filteredTaskDescriptions) {
				// A single deselected entry is enough; with no list, the answer is false.
				if (!td.isFilter_selected()) {
					bResult = true;
					break;
				}
			}
		}

		return bResult;
	}

	public boolean isFilterDescriptionSelected(UUID guid) {

		// An unknown guid also counts as selected.
		boolean result = true;

		if (filteredTaskDescriptions != null) {
			for (TaskDescription td : filteredTaskDescriptions) {
				if (td.getId().equals(guid)) {
					result = td.isFilter_selected();
					break;
				}
			}
		}

		// wenn Tätigkeitsliste nicht angelegt -> true
		return result;
	}
}
