// Part of the stand-in for the QuickBlox SDK, which is not served: the in-process store that
// replaces the QuickBlox cloud. It holds the users, the logged-in chat user, private dialogs with
// their messages and unread counts, custom objects, recorded push events and the WebRTC
// listeners; every answer is computed from what was stored. reset() empties it (for tests).
package com.quickblox.core.server;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.model.QBAggregationItem;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.request.QBAggregationRequestBuilder;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps every user, the chat login, the private dialogs with their messages, the custom objects,
 * the push events and the WebRTC listeners in static in-memory collections guarded by the class
 * lock, so the data lasts only as long as the process, or until reset() clears it, unlike the
 * QuickBlox cloud, which keeps it on a remote server across app runs. Users and custom objects are
 * stored and handed out as copies, so a caller's later edits don't reach the store. Messages and
 * events are kept as the very objects passed in.
 */
public final class CloudStore {
    private static final TreeMap<Integer, QBUser> usersById = new TreeMap<>();
    private static final HashMap<String, QBUser> usersByLogin = new HashMap<>();
    private static QBUser currentUser;
    private static final LinkedHashMap<String, Dialog> dialogs = new LinkedHashMap<>();
    private static final HashMap<String, LinkedHashMap<String, QBCustomObject>> objects = new HashMap<>();
    private static final ArrayList<QBEvent> events = new ArrayList<>();
    private static final LinkedHashMap<QBRTCClientSessionCallbacks, Integer> rtcListeners = new LinkedHashMap<>();
    private static int nextUserId = 1;
    private static long nextSequence = 1;

    /** A private dialog between two users. */
    private static class Dialog {
        final String id;
        final List<Integer> occupants;
        final List<QBChatMessage> messages = new ArrayList<>();
        final Map<Integer, Integer> unread = new HashMap<>();
        long lastSequence;

        Dialog(String id, List<Integer> occupants) {
            this.id = id;
            this.occupants = occupants;
        }
    }

    private CloudStore() {
    }

    /** Forgets everything: users, login, dialogs, objects, events and listeners. */
    public static synchronized void reset() {
        usersById.clear();
        usersByLogin.clear();
        currentUser = null;
        dialogs.clear();
        objects.clear();
        events.clear();
        rtcListeners.clear();
        nextUserId = 1;
        nextSequence = 1;
    }

    // users

    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        if (usersByLogin.containsKey(user.getLogin())) {
            throw new QBResponseException("login has already been taken: " + user.getLogin());
        }
        QBUser stored = copy(user, true);
        if (stored.getId() == null) {
            stored.setId(nextUserId);
        }
        nextUserId = Math.max(nextUserId, stored.getId() + 1);
        usersById.put(stored.getId(), stored);
        usersByLogin.put(stored.getLogin(), stored);
        return copy(stored, true);
    }

    public static synchronized ArrayList<QBUser> getUsersByTags(Collection<String> tags, QBPagedRequestBuilder builder) {
        ArrayList<QBUser> found = new ArrayList<>();
        for (QBUser user : usersById.values()) {
            if (user.getTags() != null && !Collections.disjoint(user.getTags(), tags)) {
                found.add(copy(user, false));
            }
        }
        return page(found, builder);
    }

    public static synchronized QBUser getUser(int id) throws QBResponseException {
        QBUser user = usersById.get(id);
        if (user == null) {
            throw new QBResponseException("user not found: " + id);
        }
        return copy(user, false);
    }

    // chat login

    public static synchronized void login(QBUser user) throws QBResponseException {
        QBUser stored = usersByLogin.get(user.getLogin());
        if (stored == null) {
            throw new QBResponseException("unknown user: " + user.getLogin());
        }
        if (stored.getPassword() == null ? user.getPassword() != null : !stored.getPassword().equals(user.getPassword())) {
            throw new QBResponseException("wrong password for " + user.getLogin());
        }
        currentUser = copy(stored, true);
    }

    /** The logged-in chat user, or null. */
    public static synchronized QBUser currentUser() {
        return currentUser;
    }

    public static synchronized void logout() {
        currentUser = null;
    }

    // chat messages and dialogs

    public static synchronized QBChatMessage createMessage(QBChatMessage message) throws QBResponseException {
        Integer senderId = requireCurrentUser().getId();
        Integer recipientId = message.getRecipientId();
        if (recipientId == null || !usersById.containsKey(recipientId)) {
            throw new QBResponseException("recipient not found: " + recipientId);
        }
        List<Integer> occupants = new ArrayList<>();
        occupants.add(Math.min(senderId, recipientId));
        occupants.add(Math.max(senderId, recipientId));
        String key = occupants.get(0) + "-" + occupants.get(1);
        Dialog dialog = dialogs.get(key);
        if (dialog == null) {
            dialog = new Dialog(String.format("%024x", nextSequence++), occupants);
            dialogs.put(key, dialog);
        }
        message.setSenderId(senderId);
        message.setDialogId(dialog.id);
        dialog.messages.add(message);
        dialog.lastSequence = nextSequence++;
        Integer unread = dialog.unread.get(recipientId);
        dialog.unread.put(recipientId, unread == null ? 1 : unread + 1);
        return message;
    }

    public static synchronized Integer getTotalUnreadMessagesCount(Set<String> dialogIds) throws QBResponseException {
        Integer userId = requireCurrentUser().getId();
        int total = 0;
        for (Dialog dialog : dialogs.values()) {
            Integer unread = dialog.unread.get(userId);
            if (unread != null && (dialogIds == null || dialogIds.contains(dialog.id))) {
                total += unread;
            }
        }
        return total;
    }

    public static synchronized ArrayList<QBChatDialog> getChatDialogs(QBDialogType type, QBRequestGetBuilder builder) throws QBResponseException {
        Integer userId = requireCurrentUser().getId();
        List<Dialog> mine = new ArrayList<>();
        for (Dialog dialog : dialogs.values()) {
            // Only two-person private dialogs ever exist here, because createMessage keys them by
            // the sorted id pair. A request for GROUP or PUBLIC_GROUP therefore gives an empty
            // list, whereas the QuickBlox cloud also serves group dialogs.
            if (dialog.occupants.contains(userId) && (type == null || type == QBDialogType.PRIVATE)) {
                mine.add(dialog);
            }
        }
        Collections.sort(mine, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog a, Dialog b) {
                return Long.compare(b.lastSequence, a.lastSequence);
            }
        });
        ArrayList<QBChatDialog> result = new ArrayList<>();
        for (Dialog dialog : mine) {
            Integer otherId = dialog.occupants.get(0).equals(userId) ? dialog.occupants.get(1) : dialog.occupants.get(0);
            QBUser other = usersById.get(otherId);
            Integer unread = dialog.unread.get(userId);
            result.add(new QBChatDialog(dialog.id, other == null ? null : other.getFullName(),
                    dialog.messages.get(dialog.messages.size() - 1).getBody(),
                    unread == null ? 0 : unread, QBDialogType.PRIVATE));
        }
        return limit(result, builder);
    }

    // custom objects

    public static synchronized QBCustomObject getObject(String className, String id) throws QBResponseException {
        return copy(findObject(className, id));
    }

    public static synchronized ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder builder) {
        ArrayList<QBCustomObject> result = new ArrayList<>();
        for (QBCustomObject object : select(className, builder)) {
            result.add(copy(object));
        }
        if (builder != null && builder.getSortField() != null) {
            final String field = builder.getSortField();
            Collections.sort(result, new Comparator<QBCustomObject>() {
                @Override
                public int compare(QBCustomObject a, QBCustomObject b) {
                    // Only descending order exists here, because the builder keeps one sortDesc
                    // field. Ties fall back to the object id, so for example two objects whose
                    // field both holds 5 come out with the larger id first.
                    int order = compareValues(valueOf(a, field), valueOf(b, field));
                    if (order == 0) {
                        order = a.getCustomObjectId().compareTo(b.getCustomObjectId());
                    }
                    return -order;
                }
            });
        }
        return limit(result, builder);
    }

    public static synchronized QBCustomObject createObject(QBCustomObject object) throws QBResponseException {
        QBCustomObject stored = copy(object);
        stored.setCustomObjectId(String.format("%024x", nextSequence++));
        stored.setCreatedAt(new Date());
        if (stored.getParentId() == null) {
            stored.setParentId(String.valueOf(requireCurrentUser().getId()));
        }
        LinkedHashMap<String, QBCustomObject> ofClass = objects.get(stored.getClassName());
        if (ofClass == null) {
            ofClass = new LinkedHashMap<>();
            objects.put(stored.getClassName(), ofClass);
        }
        ofClass.put(stored.getCustomObjectId(), stored);
        return copy(stored);
    }

    public static synchronized QBCustomObject updateObject(QBCustomObject object) throws QBResponseException {
        QBCustomObject stored = findObject(object.getClassName(), object.getCustomObjectId());
        if (object.getFields() != null) {
            stored.getFields().putAll(object.getFields());
        }
        if (object.getParentId() != null) {
            stored.setParentId(object.getParentId());
        }
        return copy(stored);
    }

    public static synchronized ArrayList<QBAggregationItem> getAggregationObjects(String className,
            QBAggregationRequestBuilder aggregation, QBRequestGetBuilder builder) {
        String groupBy = aggregation.getGroupByField();
        LinkedHashMap<String, Double> sums = new LinkedHashMap<>();
        for (QBCustomObject object : select(className, builder)) {
            Object group = valueOf(object, groupBy);
            String groupValue = group == null ? null : String.valueOf(group);
            Double sum = sums.get(groupValue);
            sums.put(groupValue, (sum == null ? 0 : sum) + number(valueOf(object, aggregation.getSumField())));
        }
        ArrayList<QBAggregationItem> items = new ArrayList<>();
        for (Map.Entry<String, Double> entry : sums.entrySet()) {
            items.add(new QBAggregationItem(entry.getValue(), groupBy, entry.getKey()));
        }
        return limit(items, builder);
    }

    // push events

    public static synchronized QBEvent createEvent(QBEvent event) throws QBResponseException {
        event.setSenderId(requireCurrentUser().getId());
        events.add(event);
        return event;
    }

    public static synchronized ArrayList<QBEvent> getEvents(QBPagedRequestBuilder builder) {
        return page(new ArrayList<>(events), builder);
    }

    // WebRTC signalling

    /** Registers the listener for the chat user logged in now. */
    public static synchronized void addRtcListener(QBRTCClientSessionCallbacks listener) {
        rtcListeners.put(listener, currentUser == null ? null : currentUser.getId());
    }

    public static synchronized void removeRtcListener(QBRTCClientSessionCallbacks listener) {
        rtcListeners.remove(listener);
    }

    /** The listeners registered for any of the users. */
    public static synchronized List<QBRTCClientSessionCallbacks> rtcListeners(Collection<Integer> userIds) {
        List<QBRTCClientSessionCallbacks> found = new ArrayList<>();
        for (Map.Entry<QBRTCClientSessionCallbacks, Integer> entry : rtcListeners.entrySet()) {
            if (entry.getValue() != null && userIds.contains(entry.getValue())) {
                found.add(entry.getKey());
            }
        }
        return found;
    }

    // helpers

    private static QBUser requireCurrentUser() throws QBResponseException {
        if (currentUser == null) {
            throw new QBResponseException("not logged in to chat");
        }
        return currentUser;
    }

    private static QBCustomObject findObject(String className, String id) throws QBResponseException {
        Map<String, QBCustomObject> ofClass = objects.get(className);
        QBCustomObject object = ofClass == null ? null : ofClass.get(id);
        if (object == null) {
            throw new QBResponseException("object not found: " + className + " " + id);
        }
        return object;
    }

    /** The class's stored objects, oldest first, passing the builder's eq filters. */
    private static List<QBCustomObject> select(String className, QBRequestGetBuilder builder) {
        List<QBCustomObject> selected = new ArrayList<>();
        Map<String, QBCustomObject> ofClass = objects.get(className);
        if (ofClass == null) {
            return selected;
        }
        for (QBCustomObject object : ofClass.values()) {
            boolean matches = true;
            if (builder != null) {
                for (Map.Entry<String, Object> filter : builder.getEqFilters().entrySet()) {
                    Object value = valueOf(object, filter.getKey());
                    if (value == null ? filter.getValue() != null
                            : !String.valueOf(value).equals(String.valueOf(filter.getValue()))) {
                        matches = false;
                    }
                }
            }
            if (matches) {
                selected.add(object);
            }
        }
        return selected;
    }

    /** A field of the object; "_id", "_parent_id" and "created_at" name the object's own ones. */
    private static Object valueOf(QBCustomObject object, String field) {
        if ("_id".equals(field)) {
            return object.getCustomObjectId();
        } else if ("_parent_id".equals(field)) {
            return object.getParentId();
        } else if ("created_at".equals(field)) {
            return object.getCreatedAt();
        }
        return object.getFields().get(field);
    }

    /** Nulls first, numbers by value, dates by time, anything else by its text. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        try {
            return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    /** A numeric field's value; 0 for a missing or non-numeric one. */
    private static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? 0 : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static <T> ArrayList<T> limit(ArrayList<T> items, QBRequestGetBuilder builder) {
        if (builder == null || builder.getLimit() <= 0 || items.size() <= builder.getLimit()) {
            return items;
        }
        return new ArrayList<>(items.subList(0, builder.getLimit()));
    }

    private static <T> ArrayList<T> page(ArrayList<T> items, QBPagedRequestBuilder builder) {
        if (builder == null) {
            builder = new QBPagedRequestBuilder();
        }
        int from = Math.min(items.size(), Math.max(0, (builder.getPage() - 1) * builder.getPerPage()));
        int to = Math.min(items.size(), from + builder.getPerPage());
        return new ArrayList<>(items.subList(from, to));
    }

    private static QBUser copy(QBUser user, boolean withPassword) {
        QBUser copy = new QBUser(user.getLogin(), withPassword ? user.getPassword() : null);
        copy.setId(user.getId());
        copy.setFullName(user.getFullName());
        copy.setPhone(user.getPhone());
        copy.setTags(user.getTags() == null ? null : new StringifyArrayList<>(user.getTags()));
        return copy;
    }

    private static QBCustomObject copy(QBCustomObject object) {
        QBCustomObject copy = new QBCustomObject(object.getClassName());
        copy.setFields(object.getFields() == null ? new HashMap<String, Object>() : new HashMap<>(object.getFields()));
        copy.setCustomObjectId(object.getCustomObjectId());
        copy.setParentId(object.getParentId());
        copy.setCreatedAt(object.getCreatedAt());
        return copy;
    }
}
