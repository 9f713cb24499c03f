/*
 * Gives Gson the full generic type for a list of AiVoiceKeyResponse.
 */
package unnamed

import com.google.gson.reflect.TypeToken
import com.galravia.voice.AiVoiceKeyResponse

class AiVoiceKeyListType : TypeToken<List<AiVoiceKeyResponse?>?>()
