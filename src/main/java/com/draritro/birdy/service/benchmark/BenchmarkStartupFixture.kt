/*
 * Seeds a returning-user state at startup when a launch intent asks for it on a benchmark build.
 * installIfRequested checks the build type, the intent action and a token extra through
 * isRequestAllowed. When all three match, it writes a logged-in session into backendSessionStore
 * and inserts the fixed fixture birds. Stored birds tagged with FIXTURE_SOURCE are read first, and
 * missingBenchmarkBirds returns only the fixture birds whose latin name is not yet among them, so
 * those birds are not inserted again.
 */
package com.draritro.birdy.service.benchmark

import android.content.Intent
import com.draritro.birdy.BirdyApp
import com.draritro.birdy.model.Bird
import com.draritro.birdy.model.SpeciesCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal object BenchmarkStartupFixture {

    const val ACTION: String = "com.draritro.birdy.action.PREPARE_BENCHMARK"

    const val FIXTURE_TOKEN: String = "returning-user-v1"

    const val EXTRA_FIXTURE_TOKEN: String = "benchmark_fixture_token"

    /**
     * Matching is exact and case-sensitive, so every request from any other build type is
     * rejected.
     */
    private val BENCHMARK_BUILD_TYPES = setOf("benchmarkRelease", "nonMinifiedRelease")

    private const val USER_ID = "benchmark-returning-user"

    private const val SESSION_TOKEN = "birdy_benchmark_local_v1"

    private const val FIXTURE_SOURCE = "benchmark-fixture-v1"

    internal fun isBenchmarkBuild(buildType: String): Boolean {
        return buildType in BENCHMARK_BUILD_TYPES
    }

    internal fun isRequestAllowed(
        buildType: String,
        action: String?,
        fixtureToken: String?,
    ): Boolean {
        // All three must match; a null action or a missing extra compares unequal, so the result
        // is false.
        return isBenchmarkBuild(buildType) &&
            action == ACTION &&
            fixtureToken == FIXTURE_TOKEN
    }

    fun installIfRequested(
        app: BirdyApp,
        intent: Intent?,
        buildType: String,
    ): Boolean {
        // A null intent returns false before any session field or bird is written.
        val activeIntent = intent ?: return false
        val action = activeIntent.action
        val requestAllowed = isRequestAllowed(
            buildType = buildType,
            action = action,
            fixtureToken = activeIntent.getStringExtra(EXTRA_FIXTURE_TOKEN),
        )
        if (!requestAllowed) return false

        // Seeds a local session only; no backend call is made here.
        app.backendSessionStore.sessionToken = SESSION_TOKEN
        // The session fields are set before the database step, so an exception there leaves them
        // already written.
        app.backendSessionStore.isLoggedIn = true
        app.backendSessionStore.userId = USER_ID
        // runBlocking holds the calling thread until the IO work finishes, so a true return means
        // every insert call has completed.
        runBlocking {
            withContext(Dispatchers.IO) {
                // Only birds with the fixture source count here, so a bird saved from elsewhere
                // with the same latin name does not stop a fixture insert; null latin names are
                // dropped.
                val existingLatinNames = app.birdRepository.fetchAll()
                    .filter { it.bird.identificationSource == FIXTURE_SOURCE }
                    .mapNotNull { it.bird.latinName }
                    .toSet()
                missingBenchmarkBirds(existingLatinNames).forEach { bird ->
                    app.birdRepository.insert(bird)
                }
            }
        }
        return true
    }

    internal fun missingBenchmarkBirds(existingLatinNames: Set<String>): List<Bird> {
        // Example: with existing {"Parus minor"} the result is the sparrow and the kingfisher in
        // list order; an empty set returns all three.
        return benchmarkBirds().filter { bird ->
            existingLatinNames.none { existing -> existing == bird.latinName }
        }
    }

    /**
     * Builds new Bird instances on each call, all tagged with FIXTURE_SOURCE so later runs can
     * find them.
     */
    private fun benchmarkBirds(): List<Bird> {
        // Fixed birds seeded for benchmark runs.
        return listOf(
            Bird(
                chineseName = "树麻雀",
                speciesName = "Eurasian Tree Sparrow",
                latinName = "Passer montanus",
                identificationSource = FIXTURE_SOURCE,
                speciesCategory = SpeciesCategory.BIRD,
                photoDate = 1_777_766_400_000L,
                createdAt = 1_777_766_400_000L,
                latitude = 39.9042,
                longitude = 116.4074,
            ),
            Bird(
                chineseName = "大山雀",
                speciesName = "Japanese Tit",
                latinName = "Parus minor",
                identificationSource = FIXTURE_SOURCE,
                speciesCategory = SpeciesCategory.BIRD,
                photoDate = 1_775_952_000_000L,
                createdAt = 1_775_952_000_000L,
                latitude = 39.9842,
                longitude = 116.3074,
            ),
            Bird(
                chineseName = "普通翠鸟",
                speciesName = "Common Kingfisher",
                latinName = "Alcedo atthis",
                identificationSource = FIXTURE_SOURCE,
                speciesCategory = SpeciesCategory.BIRD,
                photoDate = 1_777_766_400_000L,
                createdAt = 1_777_766_400_000L,
                latitude = 40.0042,
                longitude = 116.4074,
            ),
        )
    }
}
