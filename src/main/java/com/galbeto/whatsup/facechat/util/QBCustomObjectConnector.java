/*
 * Wraps QuickBlox custom-object calls in AsyncTask subclasses and exposes them as static methods.
 * Each public method starts a task, and every one except createPointObject waits on get(), so the
 * calling thread blocks until the network call ends. The read and update tasks catch a failure in
 * the background, store it in their error field and return a placeholder; the static wrapper then
 * rethrows that error once get() returns. The ranking and creation tasks only print their failures
 * and do not rethrow them.
 */
package com.galbeto.whatsup.facechat.util;

import android.os.AsyncTask;
import android.util.Log;

import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBAggregationItem;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.request.QBAggregationRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QBCustomObjectConnector {
    public static QBCustomObject getObject(String className, String id) throws Exception {
        GetObjectTask objectTask = new GetObjectTask();
        // get() returns only after doInBackground has finished, so the error field is read after
        // the background thread has had its chance to set it.
        QBCustomObject result = objectTask.execute(className, id).get();
        if (objectTask.error != null) throw objectTask.error;

        return result;
    }

    /**
     * Returns the objects of the class whose key field equals value. On success the list may be
     * empty.
     */
    public static List<QBCustomObject> getObject(String className, String key, String value) throws Exception {
        GetObjectsTask objectsTask = new GetObjectsTask();
        List<QBCustomObject> result = objectsTask.execute(className, key, value).get();
        if (objectsTask.error != null) throw objectsTask.error;

        return result;
    }

    /**
     * Passing a single parameter makes GetObjectsTask fetch the class with no filter.
     */
    public static List<QBCustomObject> getObject(String className) throws Exception {
        GetObjectsTask objectsTask = new GetObjectsTask();
        List<QBCustomObject> result = objectsTask.execute(className).get();
        if (objectsTask.error != null) throw objectsTask.error;

        return result;
    }

    public static QBCustomObject updateObject(QBCustomObject object) throws Exception {
        UpdateObjectTask updateObjectTask = new UpdateObjectTask();
        QBCustomObject result = updateObjectTask.execute(object).get();
        if (updateObjectTask.error != null) throw updateObjectTask.error;

        return result;
    }

    /**
     * Returns the Point entries grouped by parent id with summed "use_point", highest sum first.
     */
    public static ArrayList<QBAggregationItem> getRankObject() throws Exception {
        GetRankListTask rankListTask = new GetRankListTask();

        // The empty string only fills the varargs slot, because doInBackground never reads its
        // parameters. Failures are handled inside the task, so this method returns whatever list
        // the task produced.
        return rankListTask.execute("").get();
    }

    public static boolean createPointObject(QBCustomObject object) throws Exception {
        CreateObjectTask createObjectTask = new CreateObjectTask();
        // The task is not awaited, and the method returns false whatever the outcome.
        createObjectTask.execute(object);

        return false;
    }


    static class GetRankListTask extends AsyncTask<String, String, ArrayList<QBAggregationItem>> {

        @Override
        protected ArrayList<QBAggregationItem> doInBackground(String... params) {
            ArrayList<QBAggregationItem> items = new ArrayList<>();
            QBAggregationRequestBuilder builder = new QBAggregationRequestBuilder();
            builder.sum("use_point");
            builder.groupBy("_parent_id");
            QBRequestGetBuilder filter = new QBRequestGetBuilder();
            // The aggregation runs over the Point class with a request builder that adds no
            // conditions.
            Performer<ArrayList<QBAggregationItem>> pf = QBCustomObjects.getAggregationObjects("Point", builder, filter);
            try {
                // If perform throws, items stays the empty list created above and is returned
                // unchanged.
                items = pf.perform();

                Collections.sort(items, new Comparator<QBAggregationItem>() {
                    @Override
                    public int compare(QBAggregationItem lhs, QBAggregationItem rhs) {
                        // Sorts in descending order of sum, so sums 5, 12, 7 become 12, 7, 5.
                        // Equal sums compare as 0, and because Collections.sort is stable they
                        // keep the server's order.
                        return lhs.getSum() < rhs.getSum() ? 1 : (lhs.getSum() > rhs.getSum() ? -1 : 0);
                    }
                });

                Log.d("mk_", "Count : " + (String)items.get(0).getGroupField().getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }
    }

    /**
     * Lists the objects of one class, optionally narrowed by a single equality condition.
     */
    static class GetObjectsTask extends AsyncTask<String, String, ArrayList<QBCustomObject>> {
        Exception error;

        @Override
        protected ArrayList<QBCustomObject> doInBackground(String... params) {
            Performer<ArrayList<QBCustomObject>> pf;

            // Parameters are positional: class name, then key and value. Any call with more than
            // one parameter must supply both key and value, because index 2 is read.
            if (params.length > 1) {
                QBRequestGetBuilder filter = new QBRequestGetBuilder();
                filter.eq(params[1], params[2]);
                pf = QBCustomObjects.getObjects(params[0], filter);
            } else {
                pf = QBCustomObjects.getObjects(params[0]);
            }
            // On failure the error is kept for getObject to throw.
            ArrayList<QBCustomObject> result = new ArrayList<>();
            try {
                result = pf.perform();
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<QBCustomObject> qbCustomObjects) {
            super.onPostExecute(qbCustomObjects);

        }
    }

    static class GetObjectTask extends AsyncTask<String, String, QBCustomObject> {
        Exception error;

        @Override
        protected QBCustomObject doInBackground(String... params) {
            // params[0] is the class name and params[1] is the object id; both are required.
            Performer<QBCustomObject> pf = QBCustomObjects.getObject(params[0], params[1]);
            // On failure the error is kept for getObject to throw.
            QBCustomObject result = new QBCustomObject();

            try {
                // A failed call leaves result as the empty object created above, but getObject
                // throws the stored error instead of returning it.
                result = pf.perform();
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(QBCustomObject qbCustomObject) {
            super.onPostExecute(qbCustomObject);
        }
    }

    static class UpdateObjectTask extends AsyncTask<QBCustomObject, String, QBCustomObject> {
        Exception error;

        @Override
        protected QBCustomObject doInBackground(QBCustomObject... params) {
            Performer<QBCustomObject> pf = QBCustomObjects.updateObject(params[0]);
            // As with reads, the error of a failed update is kept for updateObject to throw.
            QBCustomObject result = new QBCustomObject();

            try {
                result = pf.perform();
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(QBCustomObject s) {
            super.onPostExecute(s);
        }
    }

    /**
     * It keeps no error field and always returns null, so its outcome shows only in a printed
     * stack trace.
     */
    static class CreateObjectTask extends AsyncTask<QBCustomObject, String, QBCustomObject> {

        @Override
        protected QBCustomObject doInBackground(QBCustomObject... params) {

            Performer<QBCustomObject> pf = QBCustomObjects.createObject(params[0]);
            try {
                pf.perform();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
