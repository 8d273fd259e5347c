/*
 * Selects which side of a follow relation FollowsFragment lists and FollowsViewModel requests.
 */
package com.galvira.auroraboard.controller

enum class FollowsType { FOLLOWERS, FOLLOWEES }
