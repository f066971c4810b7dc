package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.GroupMapItem

/**
 * Node count over the given groups for the home tab.
 */
internal suspend fun zoodHomeTabNodeCount(groups: List<GroupMapItem>): NodeCount =
    countNodes(groups)
