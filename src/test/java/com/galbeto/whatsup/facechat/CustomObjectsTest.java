/*
 * Creates, reads, updates and ranks QuickBlox Point custom objects for two logged-in members
 * through QBCustomObjectConnector and QBCustomObjectUtils. CloudStore.login decides which member
 * owns each created object, and that owner becomes the object's parent id. The rank call groups
 * the objects by that parent id and sums use_point. The test also checks that updating an unknown
 * object throws an exception that checkQBException accepts.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galbeto.whatsup.facechat.util.QBCustomObjectConnector;
import com.galbeto.whatsup.facechat.util.QBCustomObjectUtils;
import com.quickblox.core.server.CloudStore;
import com.quickblox.customobjects.model.QBAggregationItem;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

/** QBCustomObjectConnector and QBCustomObjectUtils on Point objects kept by the QuickBlox stand-in. */
public class CustomObjectsTest extends AppTestBase {

    @Test
    public void pointObjectsAreCreatedReadUpdatedAndRanked() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        QBUser junho = member("junho", "Junho", "남", 0);
        CloudStore.login(minsu);
        // The arguments to createPoint are point, use_point, rel_id and the number of Point
        // objects expected once this create is stored.
        createPoint(100, 30, 7, 1);
        createPoint(70, 30, 8, 2);
        CloudStore.login(junho);
        createPoint(500, 50, 7, 3);

        List<QBCustomObject> all = QBCustomObjectConnector.getObject("Point");
        // getObject lists objects in the order they were created, so entry 0 is the first member's
        // 100-point object, and reading it by id keeps his id as parent.
        QBCustomObject first = QBCustomObjectConnector.getObject("Point", all.get(0).getCustomObjectId());
        assertEquals("100", QBCustomObjectUtils.parseField("point", first));
        assertEquals(String.valueOf(minsu.getId()), first.getParentId());
        // Two of the three objects have rel_id 7, one from each member.
        assertEquals(2, QBCustomObjectConnector.getObject("Point", "rel_id", "7").size());

        // Ranking sums use_point per parent: the first member has 30 + 30 = 60 and the second 50,
        // so the first member ranks first.
        List<QBAggregationItem> rank = QBCustomObjectConnector.getRankObject();
        assertEquals(String.valueOf(minsu.getId()), rank.get(0).getGroupField().getValue());
        assertEquals(60.0, rank.get(0).getSum(), 0);
        assertEquals(50.0, rank.get(1).getSum(), 0);

        // Lowering one use_point from 30 to 5 brings the first member's sum to 35 (5 + 30), so the
        // second member's 50 now ranks first.
        first.put("use_point", 5);
        QBCustomObjectConnector.updateObject(first);
        assertEquals("5", QBCustomObjectUtils.parseField("use_point",
                QBCustomObjectConnector.getObject("Point", first.getCustomObjectId())));
        rank = QBCustomObjectConnector.getRankObject();
        assertEquals(String.valueOf(junho.getId()), rank.get(0).getGroupField().getValue());
        assertEquals(35.0, rank.get(1).getSum(), 0);

        // a failed update throws instead of coming back as an empty object; only QuickBlox errors
        // count as QuickBlox exceptions
        QBCustomObject missing = QBCustomObjectUtils.createCustomObject(1, 0, 1, 0, 9);
        // No stored object has this id, so the update must fail.
        missing.setCustomObjectId("missing");
        try {
            QBCustomObjectConnector.updateObject(missing);
            fail();
        } catch (Exception e) {
            assertTrue(QBCustomObjectUtils.checkQBException(e));
        }
        // An exception from outside QuickBlox is not counted as a QuickBlox error.
        assertFalse(QBCustomObjectUtils.checkQBException(new IllegalStateException()));
    }

    /** createPointObject does not wait for the create, so wait until the object is stored. */
    private static void createPoint(int point, int usePoint, int relId, final int count) throws Exception {
        QBCustomObjectConnector.createPointObject(
                QBCustomObjectUtils.createCustomObject(point, 0, usePoint, 0, relId));
        // The wait polls the full object list until the count given as the last argument is
        // reached.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return QBCustomObjectConnector.getObject("Point").size() == count;
            }
        });
    }
}
