package bussinessLogic;

import dataAccess.MySQLClass;

import modelClasses.Schedule;

import utils.MyApplication;
import utils.Utils;

/**
 * The malfunction and diagnostic checks this ELD repeats.
 */
public class ScheduleBL {

    public static void AddSchedule(Schedule schedule) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddSchedule(schedule);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("ScheduleBL.AddSchedule: ", ex.getMessage());
        }
    }

    public static void DeleteSchedulesForELD() {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteTable("schedule");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("ScheduleBL.DeleteSchedulesForELD: ", ex.getMessage());
        }
    }
}
