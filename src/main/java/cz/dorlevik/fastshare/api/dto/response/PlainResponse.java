/*
 * Reply that carries nothing beyond the inherited response string.
 */
package cz.dorlevik.fastshare.api.dto.response;

public class PlainResponse extends BaseResponse {
}
