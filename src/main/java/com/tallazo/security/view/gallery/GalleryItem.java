package com.tallazo.security.view.gallery;

/**
 * One thumbnail slot of GalleryTableView. The gallery's scan fills the fields; the view shows
 * them and keeps the selection in edit mode.
 */
public class GalleryItem {
    // 동영상 길이 표시 (동영상만, 없으면 null)
    public String label = null;
    // 저장소 내 파일 이름 (MediaFileManager.findMedia 의 키) 또는 file:// 경로
    public String path = null;
    // 편집 모드에서 선택 여부
    public boolean selected = false;
}
