/*
 * Loads one bird record's location name into a state flow, lets the user edit it, and writes a
 * trimmed override or a cleared one back through the repository. loadBird must succeed, setting
 * ready, before saveLocation does anything. originalText keeps the loaded name so that an
 * unchanged, non-overridden name is not written again.
 */
package com.draritro.birdy.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.draritro.birdy.data.repository.BirdRepository
import com.draritro.birdy.model.locationName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LocationEditorViewModel(
    private val birdId: Long,
    private val repository: BirdRepository
) : ViewModel() {
    private val _state = MutableStateFlow(LocationEditorState())
    val state: StateFlow<LocationEditorState> = _state.asStateFlow()

    private var originalText = ""

    fun loadBird() {
        // Once loaded, later calls return early, so edited text is not replaced by the stored
        // name.
        if (_state.value.ready) return
        viewModelScope.launch {
            try {
                val bird = repository.fetchById(birdId) ?: error("Record missing")
                originalText = bird.locationName.orEmpty()
                _state.value = LocationEditorState(
                    ready = true,
                    text = originalText,
                    overridden = bird.bird.locationNameOverride != null
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops rather than being marked as a
                // failed load.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(failed = true)
            }
        }
    }

    fun updateText(text: String) {
        // Editing also clears an earlier failure flag.
        _state.value = _state.value.copy(text = text.take(100), failed = false)
    }

    fun saveLocation(restoreInheritance: Boolean = false, onSaved: () -> Unit = {}) {
        val current = _state.value
        // A save already in flight returns early, so repeated taps write only once.
        if (!current.ready || current.saving) return
        _state.value = current.copy(saving = true, failed = false)
        viewModelScope.launch {
            try {
                // Example: original "Park" with no override and text " Park " trims to an equal
                // value, so nothing is written, but onSaved still runs.
                if (restoreInheritance || current.overridden || current.text.trim() != originalText) {
                    val newOverride = if (restoreInheritance) null else current.text.trim()
                    repository.updateRecordLocationName(birdId, newOverride)
                }
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(failed = true)
            } finally {
                // saving is reset after success, failure or cancellation alike.
                _state.value = _state.value.copy(saving = false)
            }
        }
    }

    class Factory(
        private val birdId: Long,
        private val repository: BirdRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LocationEditorViewModel(birdId, repository) as T
    }
}
