/*
 * Defines the search mediator's base name, the names of its explore, public and explore-more
 * variants, and the request notification names it uses.
 */
package co.pridania.thebudapp.api.mediators;

import com.belravan.client.sdk.mediators.IProgressMediator;

/**
 * Represents search mediator.
 */
public interface ISearchMediator extends IProgressMediator {
    String NAME = "ISearchMediator";


    /**
     * Each variant appends a suffix to NAME, so NAME_EXPLORE is "ISearchMediator_EXPLORE".
     */
    String NAME_EXPLORE = NAME+ "_EXPLORE";
    String NAME_PUBLIC = NAME+ "_PUBLIC";
    String NAME_EXPLORE_MORE = NAME+ "_EXPLORE_MORE";

    /**
     * Start and next requests come in pairs, one pair for my-group search and one for public-group
     * search.
     */
    String SEARCH_MY_GROUP_START_REQUEST = "SearchMyGroupStartRequest";
    String SEARCH_MY_GROUP_NEXT_REQUEST = "SearchMyGroupNextRequest";
    String SEARCH_PUBLIC_GROUP_START_REQUEST = "SearchPublicGroupStartRequest";
    String SEARCH_PUBLIC_GROUP_NEXT_REQUEST = "SearchPublicGroupNextRequest";
    String EXPLORE_REQUEST = "ExploreRequest";
    String SEARCH_EXPLORE_CANCEL = "Search_EXPLORE_CANCEL";

    String ASK_TO_JOIN = "AskToJoin";
}
