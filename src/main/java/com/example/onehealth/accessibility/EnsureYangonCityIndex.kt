/*
 * Delegates to the repository's ensureIndex and returns its offline city package.
 */
package com.example.onehealth.accessibility

suspend fun ensureYangonCityIndex(cityRepo: YangonOfflineCityRepository): OfflineCityPackage = cityRepo.ensureIndex()
