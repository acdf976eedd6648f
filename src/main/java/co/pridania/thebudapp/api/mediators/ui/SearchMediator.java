/*
 * Delivers group search, explore and join results from the SDK to a SearchGroupListener.
 * handleNotification maps each notification name to a listener call based on the body type. Search
 * results and explore page results go to renderGroup overloads, an explore section result goes to
 * topSectionGroup, and join-related notifications go to updateGroup with either a GroupId or an
 * SdkGroup. My-groups search errors and session establishment are ignored. Public-groups search
 * errors have no case and end in the default log.
 */
package co.pridania.thebudapp.api.mediators.ui;

import co.pridania.thebudapp.api.interfaces.SearchGroupListener;
import co.pridania.thebudapp.api.mediators.ISearchMediator;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.ExploreGroupsResult;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.search.SearchResult;

import org.puremvc.java.multicore.interfaces.INotification;

public class SearchMediator extends UiProgressMediator implements ISearchMediator {

    /**
     * Set once in the constructor and used by every result case.
     */
    private SearchGroupListener mSearchGroupListener;

    public SearchMediator(String mediatorName, BaseActivity baseActivity, SearchGroupListener searchGroupListener) {
        super(mediatorName, baseActivity);
        mSearchGroupListener = searchGroupListener;
    }

    @Override
    public String[] listNotificationInterests() {
        // Subscribed names. SdkPublicGroupsSearchError is listed here but has no case in
        // handleNotification.
        return new String[]{
                "SdkMyGroupsSearchResultListReceived",
                "SdkMyGroupsSearchError",
                "SdkPublicGroupsSearchResultListReceived",
                "SdkPublicGroupsSearchError",
                "SdkExplorePageGroupListReceived",
                "SdkExploreSectionGroupListReceived",
                "SdkUserSessionFullyEstablished",
                "SdkUserJoinedGroupNotification",
                "SdkAskToJoinGroupSucceededNotification"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        String notificationName = notification.getName();
        Utils.MVC_TRACE_LOGGER.d("handleNotification " + notificationName);

        switch (notificationName) {
            case "SdkMyGroupsSearchResultListReceived":
            case "SdkPublicGroupsSearchResultListReceived":
                // Results from my-groups search and public search share the SearchResult body and
                // are rendered the same way.
                SearchResult searchResult = (SearchResult) notification.getBody();
                mSearchGroupListener.renderGroup(searchResult);
                break;

            case "SdkMyGroupsSearchError":
                break;

            case "SdkAskToJoinGroupSucceededNotification":
                // A successful ask-to-join request carries only the GroupId, so the listener gets
                // the id and not a full group.
                GroupId groupId = (GroupId) notification.getBody();
                mSearchGroupListener.updateGroup(groupId);
                break;

            case "SdkUserJoinedGroupNotification":
                // A completed join carries the full SdkGroup, which goes to the other updateGroup
                // overload.
                SdkGroup group = (SdkGroup) notification.getBody();
                mSearchGroupListener.updateGroup(group);
                break;

            case "SdkExploreSectionGroupListReceived":
                ExploreGroupsResult exploreGroupsResult = (ExploreGroupsResult) notification.getBody();
                // An explore section result feeds the top section through topSectionGroup, not
                // renderGroup.
                mSearchGroupListener.topSectionGroup(exploreGroupsResult);
                break;

            case "SdkExplorePageGroupListReceived":
                exploreGroupsResult = (ExploreGroupsResult) notification.getBody();
                // An explore page result uses the same ExploreGroupsResult type but is passed to
                // renderGroup.
                mSearchGroupListener.renderGroup(exploreGroupsResult);
                break;

            case "SdkUserSessionFullyEstablished":
                break;

            default:
                // Names without a case, such as the public-groups search error, are only logged.
                Utils.MVC_TRACE_LOGGER.wtf("handleNotification FAILED in " + getClass().getSimpleName());
        }
    }
}
