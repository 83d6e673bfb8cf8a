/*
 * Keeps the charity module's data (organizations, help requests, volunteers, donation campaigns,
 * equipment, certificates and an audit log) as JSON array strings, each under its own key in one
 * private SharedPreferences file. Every getter parses its key's array and silently drops entries
 * that fail to parse; every getter except the volunteer and audit ones writes fixed sample data
 * back when the result is empty. The add methods read the whole list, prepend the new item and
 * rewrite the whole list. matchOrganizations only ranks organizations in memory; assignRequest and
 * updateRequestTimeline rewrite the stored request list, and assignRequest also appends an audit
 * entry through generateReceipt.
 */
package com.example.onehealth.charity

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object CharityStore {

    /**
     * Every method goes through this one file, "onehealth_charity", so all keys share it and one
     * editor instance per write.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("onehealth_charity", Context.MODE_PRIVATE)

    // --- Organizations Management ---
    fun getOrganizations(context: Context): List<CharityOrganization> {
        val p = prefs(context)
        // The "[]" fallbacks cover a missing key; a stored value that is not a JSON array throws
        // out of this method, because only the per-entry parsing below is wrapped.
        val arr = JSONArray(p.getString("organizations", "[]") ?: "[]")
        val list = mutableListOf<CharityOrganization>()
        for (i in 0 until arr.length()) {
            // runCatching skips any entry that is not an object or that fromJSONObject rejects, so
            // a stored array whose entries all fail reads as empty and is then replaced by the
            // seed.
            runCatching { list.add(CharityOrganization.fromJSONObject(arr.getJSONObject(i))) }
        }
        // An empty list can never stay stored: saving an empty list makes the next read seed the
        // two sample organizations again.
        if (list.isEmpty()) {
            // Seed default organizations when none are stored
            val mockOrgs = listOf(
                CharityOrganization(
                    id = "org-1",
                    name = "Yangon Free Ambulance & Rescue",
                    regNo = "YA-10294",
                    type = "Ambulance & Rescue",
                    township = "Ahlone",
                    address = "No. 1, Sample Road",
                    contact = "Than Htike",
                    phone = "09000000001",
                    serviceArea = "Ahlone, Sanchaung, Kamaryut",
                    availableVehicles = 5,
                    emergencyServices = "24/7 Emergency Ambulance, Oxygen Supply",
                    verificationStatus = VerificationStatus.Approved,
                    availability = OrgAvailability.OpenNow
                ),
                CharityOrganization(
                    id = "org-2",
                    name = "Hinthada Social Welfare Team",
                    regNo = "HW-55821",
                    type = "Social Welfare",
                    township = "Hinthada",
                    address = "No. 2, Sample Street",
                    contact = "Nwe Ni",
                    phone = "09000000002",
                    serviceArea = "Hinthada Township",
                    availableVehicles = 3,
                    emergencyServices = "Patient Transport, Food Supplies, Disaster Relief",
                    verificationStatus = VerificationStatus.Approved,
                    availability = OrgAvailability.OpenNow
                )
            )
            // Persisting the seed makes later reads return the stored copy instead of rebuilding
            // it.
            saveOrganizations(context, mockOrgs)
            return mockOrgs
        }
        return list
    }

    fun saveOrganizations(context: Context, orgs: List<CharityOrganization>) {
        val arr = JSONArray()
        for (o in orgs) arr.put(o.toJSONObject())
        prefs(context).edit().putString("organizations", arr.toString()).apply()
    }

    /**
     * Newest organizations go first. If the store was empty, the read inside this method seeds
     * first, so the result is the new organization plus the two samples; ids are not checked for
     * duplicates.
     */
    fun addOrganization(context: Context, org: CharityOrganization) {
        val list = getOrganizations(context).toMutableList()
        list.add(0, org)
        saveOrganizations(context, list)
    }

    // --- Help Requests Management ---
    fun getRequests(context: Context): List<HelpRequest> {
        val p = prefs(context)
        val arr = JSONArray(p.getString("requests", "[]") ?: "[]")
        val list = mutableListOf<HelpRequest>()
        for (i in 0 until arr.length()) {
            runCatching { list.add(HelpRequest.fromJSONObject(arr.getJSONObject(i))) }
        }
        if (list.isEmpty()) {
            // Seed sample requests
            val drafts = listOf(
                HelpRequest(
                    id = "REQ-2026-001",
                    category = HelpRequestCategory.Ambulance,
                    urgency = HelpRequestUrgency.Emergency,
                    location = "Ahlone Township, Strand Road",
                    description = "Elderly patient needing emergency transfer to Yangon General Hospital due to severe chest pain.",
                    patientInfo = "Zaw Lin, 68 yrs, Male",
                    timelineStatus = TimelineStatus.Dispatched,
                    assignedOrgId = "",
                    estArrival = "10 mins"
                ),
                HelpRequest(
                    id = "REQ-2026-002",
                    category = HelpRequestCategory.FoodSupplies,
                    urgency = HelpRequestUrgency.Urgent,
                    location = "Hinthada Township, Ward 2",
                    description = "Emergency food and clean water supply needed for 15 displaced flood-affected households.",
                    patientInfo = "Community Leader Aye Chan",
                    timelineStatus = TimelineStatus.Received,
                    estArrival = "Pending Assignment"
                )
            )
            saveRequests(context, drafts)
            return drafts
        }
        return list
    }

    fun saveRequests(context: Context, requests: List<HelpRequest>) {
        val arr = JSONArray()
        for (o in requests) arr.put(o.toJSONObject())
        prefs(context).edit().putString("requests", arr.toString()).apply()
    }

    /**
     * Same prepend-and-rewrite pattern as addOrganization, including the seeding of the two sample
     * requests when the store is empty.
     */
    fun addRequest(context: Context, request: HelpRequest) {
        val list = getRequests(context).toMutableList()
        list.add(0, request)
        saveRequests(context, list)
    }

    // --- Volunteers Management ---
    fun getVolunteers(context: Context): List<Volunteer> {
        val p = prefs(context)
        val arr = JSONArray(p.getString("volunteers", "[]") ?: "[]")
        val list = mutableListOf<Volunteer>()
        for (i in 0 until arr.length()) {
            runCatching { list.add(Volunteer.fromJSONObject(arr.getJSONObject(i))) }
        }
        // Volunteers have no seed, so an empty or unparseable store stays empty and simply returns
        // an empty list.
        return list
    }

    fun saveVolunteers(context: Context, volunteers: List<Volunteer>) {
        val arr = JSONArray()
        for (o in volunteers) arr.put(o.toJSONObject())
        prefs(context).edit().putString("volunteers", arr.toString()).apply()
    }

    fun addVolunteer(context: Context, volunteer: Volunteer) {
        val list = getVolunteers(context).toMutableList()
        list.add(0, volunteer)
        saveVolunteers(context, list)
    }

    // --- Donation Campaigns ---
    fun getCampaigns(context: Context): List<DonationCampaign> {
        val p = prefs(context)
        val arr = JSONArray(p.getString("campaigns", "[]") ?: "[]")
        val list = mutableListOf<DonationCampaign>()
        for (i in 0 until arr.length()) {
            runCatching { list.add(DonationCampaign.fromJSONObject(arr.getJSONObject(i))) }
        }
        // There is no add method for campaigns; callers change them by passing a full list to
        // saveCampaigns.
        if (list.isEmpty()) {
            val seedCampaigns = listOf(
                DonationCampaign(
                    title = "Monsoon Flood Disaster Relief Fund 2026",
                    description = "Providing emergency food, clean water, and medical kits to flood-affected communities across Lower Myanmar.",
                    orgId = "org-1",
                    goalAmount = 5000000.0,
                    collectedAmount = 3250000.0,
                    updates = listOf("Initial batch of 500 family food packs distributed.", "Emergency medical team deployed to Hinthada.")
                ),
                DonationCampaign(
                    title = "Free Oxygen Concentrator & Refill Project",
                    description = "Sponsoring maintenance and free refills of oxygen cylinders for low-income patients requiring home oxygen therapy.",
                    orgId = "org-1",
                    goalAmount = 2000000.0,
                    collectedAmount = 1800000.0,
                    updates = listOf("15 new oxygen cylinders procured.")
                )
            )
            saveCampaigns(context, seedCampaigns)
            return seedCampaigns
        }
        return list
    }

    fun saveCampaigns(context: Context, campaigns: List<DonationCampaign>) {
        val arr = JSONArray()
        for (o in campaigns) arr.put(o.toJSONObject())
        prefs(context).edit().putString("campaigns", arr.toString()).apply()
    }

    // --- Equipment & Supplies Management ---
    fun getEquipment(context: Context): List<EquipmentResource> {
        val p = prefs(context)
        val arr = JSONArray(p.getString("equipment", "[]") ?: "[]")
        val list = mutableListOf<EquipmentResource>()
        for (i in 0 until arr.length()) {
            runCatching { list.add(EquipmentResource.fromJSONObject(arr.getJSONObject(i))) }
        }
        // The seeded items point at "org-1" and "org-2", the ids used by the seeded organizations.
        if (list.isEmpty()) {
            val seedEquipment = listOf(
                EquipmentResource(name = "Ambulance Vehicle #1", status = EquipmentStatus.Available, orgId = "org-1"),
                EquipmentResource(name = "Oxygen Concentrator 10L", status = EquipmentStatus.InUse, orgId = "org-1"),
                EquipmentResource(name = "Emergency Stretcher", status = EquipmentStatus.Available, orgId = "org-1"),
                EquipmentResource(name = "Portable Defibrillator", status = EquipmentStatus.Available, orgId = "org-1"),
                EquipmentResource(name = "Flood Rescue Boat #2", status = EquipmentStatus.Available, orgId = "org-2")
            )
            saveEquipment(context, seedEquipment)
            return seedEquipment
        }
        return list
    }

    fun saveEquipment(context: Context, equipment: List<EquipmentResource>) {
        val arr = JSONArray()
        for (o in equipment) arr.put(o.toJSONObject())
        prefs(context).edit().putString("equipment", arr.toString()).apply()
    }

    // --- Verification Certificates / Credentials ---
    fun getCertificates(context: Context): List<Certificate> {
        val p = prefs(context)
        val arr = JSONArray(p.getString("certificates", "[]") ?: "[]")
        val list = mutableListOf<Certificate>()
        for (i in 0 until arr.length()) {
            runCatching { list.add(Certificate.fromJSONObject(arr.getJSONObject(i))) }
        }
        // Seeded like organizations, so an empty certificate list is replaced on the next read.
        if (list.isEmpty()) {
            val mockCerts = listOf(
                Certificate(holderName = "Thura Win", activity = "Lead Volunteer Physician — Flood Relief 2026", verificationRef = "OH-CERT-8841"),
                Certificate(holderName = "Naing Soe", activity = "Emergency Ambulance Driver Certification", verificationRef = "OH-CERT-9923")
            )
            saveCertificates(context, mockCerts)
            return mockCerts
        }
        return list
    }

    fun saveCertificates(context: Context, certs: List<Certificate>) {
        val arr = JSONArray()
        for (o in certs) arr.put(o.toJSONObject())
        prefs(context).edit().putString("certificates", arr.toString()).apply()
    }

    // --- Smart Matching Algorithm ---
    fun matchOrganizations(request: HelpRequest, orgs: List<CharityOrganization>): List<Pair<CharityOrganization, Double>> {
        // Scores each organization for the request without reading or writing storage. The base is
        // 100; a location match adds 50; availability adds 30 for OpenNow, subtracts 20 for Busy
        // and subtracts 50 otherwise; then a name-based penalty of 3.125 to 25.625 is subtracted.
        // Scores therefore range from 24.375 to 176.875. The stable descending sort keeps input
        // order for ties.
        return orgs.map { org ->
            var score = 100.0

            // 1. Location / Township Scoring
            val locMatch = org.serviceArea.contains(request.location, ignoreCase = true) ||
                           request.location.contains(org.township, ignoreCase = true)
            if (locMatch) {
                score += 50.0
            }

            // 2. Availability score adjustment
            if (org.availability == OrgAvailability.OpenNow) {
                score += 30.0
            } else if (org.availability == OrgAvailability.Busy) {
                score -= 20.0
            } else {
                score -= 50.0
            }

            // 3. Pseudo response-speed penalty derived from the name hash
            val hashSpeed = Math.abs(org.name.hashCode() % 10) + 1.25
            score -= hashSpeed * 2.5

            Pair(org, score)
        }.sortedByDescending { it.second }
    }

    // --- Assign / Reassign Request ---
    fun assignRequest(context: Context, requestId: String, orgId: String, teamId: String? = null): Boolean {
        // Returns false, writing nothing, when no request has this id; only the first match is
        // changed.
        val requests = getRequests(context).toMutableList()
        val index = requests.indexOfFirst { it.id == requestId }
        if (index == -1) return false

        val req = requests[index]
        // Reject if already assigned to another organization and past the Received stage
        if (!req.assignedOrgId.isNullOrBlank() && req.assignedOrgId != orgId && req.timelineStatus != TimelineStatus.Received) {
            return false
        }

        // A null teamId is stored as "Team Alpha".
        val assignedTeamName = teamId ?: "Team Alpha"
        // Status is always reset to Accepted with a fixed estimate of "20 mins", whatever the
        // previous status was, so a same-organization reassignment can move a request back from a
        // later stage.
        val assignedReq = req.copy(
            assignedOrgId = orgId,
            assignedTeamId = assignedTeamName,
            timelineStatus = TimelineStatus.Accepted,
            estArrival = "20 mins"
        )
        requests[index] = assignedReq
        // The request list is saved before the receipt, so an audit entry is written only for an
        // assignment that was stored.
        saveRequests(context, requests)

        // Generate Assignment Receipt
        val details = JSONObject().put("requestId", requestId).put("orgId", orgId).put("status", "Accepted")
        generateReceipt(context, "Request Assignment", details)
        return true
    }

    // --- Status Timeline Updates ---
    fun updateRequestTimeline(context: Context, requestId: String, newStatus: TimelineStatus): Boolean {
        // Any status may be set from any other; nothing checks the order of transitions and no
        // audit entry is written.
        val requests = getRequests(context).toMutableList()
        val index = requests.indexOfFirst { it.id == requestId }
        if (index == -1) return false

        val req = requests[index]
        val updated = req.copy(timelineStatus = newStatus)
        requests[index] = updated
        saveRequests(context, requests)
        return true
    }

    // Audit and receipt tracker
    fun generateReceipt(context: Context, type: String, details: JSONObject): String {
        // The reference uses only the last six digits of the clock, e.g. 98765432101 ms gives
        // "OH-REC-432101". References repeat every million milliseconds and for calls made within
        // the same millisecond.
        val receiptId = "OH-REC-${System.currentTimeMillis().toString().takeLast(6)}"
        val p = prefs(context)
        val arr = JSONArray(p.getString("audit_history", "[]") ?: "[]")
        val auditEntry = JSONObject()
            .put("ref", receiptId)
            .put("type", type)
            .put("details", details)
            .put("timestamp", System.currentTimeMillis())
        // Entries are appended oldest-first, unlike the add methods, which prepend. Nothing here
        // removes entries, so the log grows with every receipt.
        arr.put(auditEntry)
        p.edit().putString("audit_history", arr.toString()).apply()
        return receiptId
    }

    /**
     * Returns a freshly parsed array; changing it does not change what is stored.
     */
    fun getAuditHistory(context: Context): JSONArray {
        val p = prefs(context)
        return JSONArray(p.getString("audit_history", "[]") ?: "[]")
    }
}
