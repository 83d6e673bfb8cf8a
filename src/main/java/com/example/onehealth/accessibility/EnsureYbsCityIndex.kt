/*
 * Same delegation to ensureIndex, with the return type left inferred.
 */
package com.example.onehealth.accessibility

suspend fun ensureYbsCityIndex(repo: YangonOfflineCityRepository) = repo.ensureIndex()
